package com.valmelia.wsfdffghhfff;

/**
 * Passes a metadata download result for one item to the owner's showTrackInfo together with that
 * item; on an error it may record the failed URL in the owner's lastBad7Html.
 */
final class Audio302139TrackListener implements MetadataFetchTask.DownloadListener {
    final Audio302139 owner;
    final AudioItem item;

    Audio302139TrackListener(Audio302139 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL. All other errors are ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBad7Html = url;
        }
    }
}
