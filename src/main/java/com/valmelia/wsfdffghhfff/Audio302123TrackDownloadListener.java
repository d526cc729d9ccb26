/*
 * Receives the outcome of one item's metadata download on behalf of the owner. A result is
 * forwarded with the captured item to showTrackInfo. An error is never shown to the user here and
 * can at most change owner.lastBadHtml, depending on its code.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302123TrackDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio302123 owner;
	final AudioItem item;
	
	Audio302123TrackDownloadListener(Audio302123 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only reasons -3 and -1 keep the URL in owner.lastBadHtml. Every other reason
        // is ignored.
        switch(code) {
            default: 
                return;

            case -3: 
            case -1: 
            	owner.lastBadHtml = url;
                return;
        }
    }
}
