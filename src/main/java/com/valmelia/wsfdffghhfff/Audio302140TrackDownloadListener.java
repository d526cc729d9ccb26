/*
 * Download listener for one item: a result goes to the owner's showTrackInfo with that item, and
 * an error may store its url in lastBadHtml; other codes change nothing.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302140TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	
	final AudioItem item;
	
	final Audio302140 owner;
	
	Audio302140TrackDownloadListener(Audio302140 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		// keep the URL only for these two error codes
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = url;
	}
}
