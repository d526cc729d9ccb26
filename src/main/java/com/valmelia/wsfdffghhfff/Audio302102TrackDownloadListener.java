package com.valmelia.wsfdffghhfff;

final class Audio302102TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio302102 owner;
    final AudioItem item;

    Audio302102TrackDownloadListener(Audio302102 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // com.valmelia.wsfdffghhfff.MetadataFetchTask.DownloadListener
    public final void onResult(DownloadResult result) {
        // The result is forwarded with the item captured when this listener was created.
        this.owner.showTrackInfoRunner(this.item, result);
    }

    @Override // com.valmelia.wsfdffghhfff.MetadataFetchTask.DownloadListener
    public final void onError(String url, int code) {
        // For failure types -3 and -1 the URL is kept in lastBadHtml. -2 and any other value
        // are ignored.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = url;
                return;
            case -2:
            default:
                return;
        }
    }
}
