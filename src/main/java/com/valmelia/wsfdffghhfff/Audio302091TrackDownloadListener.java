package com.valmelia.wsfdffghhfff;

/**
 * Bound to one item. Only error codes -3 and -1 keep the URL, and all other errors are
 * dropped.
 */
final class Audio302091TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio302091 owner;
	final AudioItem item;
	Audio302091TrackDownloadListener(Audio302091 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onError(String url, int code) {
		if (code == -3 || code == -1) {
			owner.lastBadHtml = url;
		}
	}

	@Override
	public void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

}
