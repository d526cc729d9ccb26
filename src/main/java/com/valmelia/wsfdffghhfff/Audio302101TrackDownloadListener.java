/*
 * Receives the outcome of a metadata download for one audio item. A result goes to the owner's
 * showTrackInfo with that item, and error code -3 or -1 records the failing URL in lastBadHtml.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302101TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio302101 owner;
	final AudioItem item;

	Audio302101TrackDownloadListener(Audio302101 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		owner.showTrackInfo(item, downloadResult);
	}
	
	@Override
	public final void onError(String url, int code) {
		if ((code == -3) || (code == -1)) {
			owner.lastBadHtml = url;
		}
	}
}
