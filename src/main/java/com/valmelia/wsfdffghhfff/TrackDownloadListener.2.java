package com.valmelia.wsfdffghhfff;

/**
 * Passes a finished download for one item on to showTrackInfo.
 */
final class TrackDownloadListener implements com.valmelia.wsfdffghhfff.DownloadListener {
	final Audio302064 owner;
	final AudioItem item;
	
	TrackDownloadListener(Audio302064 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(com.valmelia.wsfdffghhfff.DownloadResult result) {
		Audio302064.showTrackInfo(owner, item, result);
	}
	
	@Override
	public final void onDownloadFailed(String bad_url, int result_code) {
		// Only result codes -3 and -1 record the URL; other failures leave lastBadHtml unchanged.
		if (result_code == -3 || result_code == -1)
			owner.lastBadHtml = bad_url;
	}
}
