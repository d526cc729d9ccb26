/*
 * Forwards a MetadataFetchTask outcome for one AudioItem to an Audio302056 screen. Results go to
 * showTrackInfo; only error codes -1 and -3 store the URL in lastErrorPage, and other codes are
 * dropped.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302056TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio302056 outer;
    final AudioItem item;

    Audio302056TrackDownloadListener(Audio302056 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override // com.valmelia.wsfdffghhfff.MetadataFetchTask.DownloadListener
    public final void onResult(DownloadResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override // com.valmelia.wsfdffghhfff.MetadataFetchTask.DownloadListener
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.outer.lastErrorPage = url;
        }
    }
}
