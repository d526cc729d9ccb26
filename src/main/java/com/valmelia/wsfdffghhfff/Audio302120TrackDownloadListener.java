package com.valmelia.wsfdffghhfff;

final class Audio302120TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio302120 owner;
	final AudioItem item;

	Audio302120TrackDownloadListener(Audio302120 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult webPageResult) {
		// Passes the downloaded result together with the captured item to showTrackInfo.
		owner.showTrackInfo(item, webPageResult);
	}

	@Override
	public final void onError(String url, int code) {
		// Codes -3 and -1 keep the URL in lastBadHtml. Code -2 and any other code leave it
		// unchanged.
		switch (code) {
		case -3: 
			owner.lastBadHtml = url;
			break;

		case -1: 
			owner.lastBadHtml = url;
			break;

		case -2: 
		default:
			break;
		}
	}
}
