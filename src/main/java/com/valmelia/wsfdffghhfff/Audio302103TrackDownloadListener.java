/*
 * Forwards a track metadata download's outcome to the owning Audio302103. A result is shown
 * through showTrackInfo together with the item this listener was created for, while errors only
 * update the owner's record of the last failing URL.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302103TrackDownloadListener implements
        MetadataFetchTask.DownloadListener {
    private final AudioItem item;
    private final Audio302103 owner;

    Audio302103TrackDownloadListener(Audio302103 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 keep the URL on the owner. Every other code is ignored.
        switch (code) {
            case -2:
                break;
            case -1:
                owner.lastBadHtml = url;
                break;
            case -3:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
