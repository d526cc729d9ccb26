package com.valmelia.wsfdffghhfff;

/**
 * Listener which passes a download result on to the activity and remembers the
 * URL of certain errors.
 */
final class Audio302083TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio302083 owner;
    final AudioItem item;

    Audio302083TrackDownloadListener(Audio302083 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL. Every other code is dropped.
        if (code != -3 && code != -1) {
            return;
        }
        this.owner.lastBadHtml = url;
    }
}
