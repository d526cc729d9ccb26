package com.valmelia.wsfdffghhfff;

/**
 * Shows the track info once it has been downloaded and keeps the response of a failed download.
 */
final class Audio302132$16 implements MetadataFetchTask.DownloadListener {
    final /* synthetic */ Audio302132 this$0;
    final /* synthetic */ AudioItem val$clickedTrack;

    Audio302132$16(Audio302132 this$0, AudioItem audioitem) {
    	super();
        this.this$0 = this$0;
        val$clickedTrack = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        this$0.showTrackInfo(val$clickedTrack, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml; any other code is
        // dropped.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
