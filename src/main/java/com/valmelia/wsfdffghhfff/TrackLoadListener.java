/*
 * Download listener bound to one item. A result is passed with that item to the owner's
 * showTrackInfoDialog. An error stores the failing URL in lastBadHtml only for codes -3 and -1,
 * and other codes are ignored.
 */
package com.valmelia.wsfdffghhfff;

final class TrackLoadListener implements MetadataFetchTask.DownloadListener {
    final Audio302035 owner;
    final AudioItem item;

    TrackLoadListener(Audio302035 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onError(String url, final int code) {
        if (code == -3 || code == -1)
            owner.lastBadHtml = url;
    }

    @Override
    public void onResult(final DownloadResult result) {
        owner.showTrackInfoDialog(item, result);
    }
}
