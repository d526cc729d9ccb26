package com.valmelia.wsfdffghhfff;

final class Audio302112TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	Audio302112TrackDownloadListener(final Audio302112 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		// Only error codes -3 and -1 keep the URL in lastBadHtml. Other codes are
		// ignored.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = url;
		}
	}
	
	final Audio302112 owner;
	final AudioItem item;
}
