package com.valmelia.wsfdffghhfff;

/**
 * Shows the track info once it has been downloaded and keeps the response of a failed download.
 */
final class Audio302132TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final /* synthetic */ Audio302132 owner;
    final /* synthetic */ AudioItem clickedTrack;

    Audio302132TrackDownloadListener(Audio302132 owner, AudioItem audioitem) {
    	super();
        this.owner = owner;
        clickedTrack = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        owner.showTrackInfo(clickedTrack, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml; any other code is
        // dropped.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
