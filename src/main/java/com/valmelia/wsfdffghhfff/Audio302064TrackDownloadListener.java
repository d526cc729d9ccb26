/*
 * Forwards a metadata download result for one audio item to the owner's showTrackInfo, and on
 * error code -3 or -1 records the URL in owner.lastBadHtml.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302064TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio302064 owner;
	final AudioItem item;
	
	Audio302064TrackDownloadListener(Audio302064 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1)
			owner.lastBadHtml = url;
	}
}
