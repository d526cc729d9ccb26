/*
 * Hands a download result for one item to the owner's showTrackInfo; on error, only codes -3 and
 * -1 store the URL in lastErrorHtml.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302106TrackDownloadListener implements MetadataFetchTask.DownloadListener {	final AudioItem item;
	final Audio302106 owner;
	Audio302106TrackDownloadListener(Audio302106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Every other code returns early.
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastErrorHtml = url;
	}
}
