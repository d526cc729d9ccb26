package com.valmelia.wsfdffghhfff;

/**
 * Callbacks for one item's audio request.
 */
final class Audio302123TrackDownloadListener implements MetadataFetchTask.DownloadListener {

	final Audio302123 owner;
	final AudioItem item;
	
	Audio302123TrackDownloadListener(Audio302123 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onResult(DownloadResult res) {
		owner.showTrackInfo(item, res);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the returned html in owner.lastBadHtml. Every other reason
        // is ignored.
        switch(reason) {
            default: 
                return;

            case -3: 
            case -1: 
            	owner.lastBadHtml = html;
                return;
        }
    }
}
