package com.valmelia.wsfdffghhfff;

/**
 * Runnable used to display the track information dialog with only the item's own title and description.
 */
final class Audio302083$18 implements Runnable {
    final Audio302083 this$0;
    final AudioItem item;

    Audio302083$18(Audio302083 paramAudio302083, AudioItem paramItem)
    {
        this.this$0 = paramAudio302083;
        this.item = paramItem;
    }

    @Override
    public final void run() {
        // Same display path as the info callback, but without looking anything up.
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = item.title;
        // Every field except title and description is emptied so earlier values do not remain.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
