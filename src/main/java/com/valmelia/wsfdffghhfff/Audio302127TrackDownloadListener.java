/*
 * Forwards one item's metadata download result to the owner for display, and records the URL of
 * certain failures.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302127TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	
	final Audio302127 owner;
	final AudioItem item;
	
	Audio302127TrackDownloadListener(Audio302127 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onError(String url, int code) {
        // The double negation means only codes -1 or -3.
        if (!((code != -3) && (code != -1)))
            owner.lastBadHtml = url;
    }

	@Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }
}
