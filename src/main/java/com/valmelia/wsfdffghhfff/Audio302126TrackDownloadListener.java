/*
 * Passes a metadata download result for one AudioItem to its owning Audio302126, and on error
 * keeps the failing URL on the owner.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302126TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio302126 owner;
    final AudioItem item;
    
    Audio302126TrackDownloadListener(Audio302126 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult result) {
        // The item stored at construction goes back with the result, so the owner knows which
        // track it belongs to.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only these two error codes keep the URL
        if (code == -3 || code == -1) {
            owner.lastBadHtml = url;
        }
    }

}
