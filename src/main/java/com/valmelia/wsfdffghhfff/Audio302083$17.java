package com.valmelia.wsfdffghhfff;

/**
 * Callback which shows the track information dialog once track information has been retrieved.
 */
final class Audio302083$17 implements TrackInfoCallback {
    final Audio302083 this$0;
    final AudioItem item;

    Audio302083$17(Audio302083 paramAudio302083, AudioItem paramItem) {
        this.this$0 = paramAudio302083;
        this.item = paramItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = item.title;
        // With no info, these are emptied so values from an earlier track are not shown.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always emptied, whether or not info arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        // All fields are set before the dialog is shown, since they feed its contents.
        this.this$0.showDialog(2);
    }
}
