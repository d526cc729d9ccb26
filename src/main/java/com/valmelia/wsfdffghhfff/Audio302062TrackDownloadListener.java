/*
 * Adapts metadata-download callbacks for one AudioItem to its Audio302062 owner: a result goes
 * with that item to showTrackInfoRunner, and an error with a matching code stores the failing URL
 * in lastBadHtml.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302062TrackDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio302062 owner;
	final AudioItem item;
	
	Audio302062TrackDownloadListener(Audio302062 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfoRunner(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL. Other codes are ignored.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = url;
		}
	}

}
