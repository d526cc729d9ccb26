/*
 * Forwards a metadata download for one AudioItem to its Audio302080 owner. A result goes to
 * showTrackInfo together with the item bound at construction, and an error can only record the
 * failing URL in the owner's lastBadHtml field.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302080TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio302080 owner;
	final AudioItem item;
	
    Audio302080TrackDownloadListener(Audio302080 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult downloadResult) {
		owner.showTrackInfo(item, downloadResult);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only result codes -3 and -1 keep the URL in lastBadHtml. All other codes are
        // ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
        }
        
    }
}
