package com.valmelia.wsfdffghhfff;

/**
 * Shows the track info once it has been downloaded and keeps the response of a failed download.
 */
final class Audio302132TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio302132 owner;
    final AudioItem clickedTrack;

    Audio302132TrackDownloadListener(Audio302132 owner, AudioItem item) {
    	super();
        this.owner = owner;
        clickedTrack = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(clickedTrack, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the URL in lastBadHtml; any other code is
        // dropped.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = url;
        }
    }
}
