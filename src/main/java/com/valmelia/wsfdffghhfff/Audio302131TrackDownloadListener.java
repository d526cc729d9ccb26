package com.valmelia.wsfdffghhfff;

/**
 * Listener bound to one item. A result shows track info for that item.
 */
final class Audio302131TrackDownloadListener
	implements MetadataFetchTask.DownloadListener {
	
	final Audio302131 owner;
	final com.valmelia.wsfdffghhfff.AudioItem item;
	
	Audio302131TrackDownloadListener(Audio302131 owner, com.valmelia.wsfdffghhfff.AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult audioResult) {
		owner.showTrackInfo(item, audioResult);
	}

	@Override
	public final void onError(java.lang.String url, int code) {
		// Only codes -3 and -1 keep the URL in lastBadHtml. Any other error is dropped.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = url;
		}
	}

}
