package com.valmelia.wsfdffghhfff;

/**
 * Forwards one item's download callbacks to the activity.
 */
final class Audio302087TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio302087 owner;
	final AudioItem item;
	
	Audio302087TrackInfoDownloadListener(Audio302087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// callback with the downloaded track info
	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	// callback upon error; the URL is kept only for codes -3 and -1
	@Override
	public final void onError(String url, int code) {
		// Other codes are dropped. A kept URL overwrites the previous one.
		if (code == -3 || code == -1)
			owner.lastBadHtml = url;
	}
}
