package com.valmelia.wsfdffghhfff;

/**
 * Forwards results to showTrackInfo. Errors keep the URL only for codes -3 and -1;
 * others are ignored.
 */
final class Audio302089TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
	private final Audio302089 owner;
	private final AudioItem item;
	
	Audio302089TrackInfoDownloadListener(Audio302089 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = url;
		}
	}
}
