package com.valmelia.wsfdffghhfff;

/**
 * Shows track info for the item using only its own title and description. Artist, album and year
 * are left empty.
 */
final class Audio302080$18 implements Runnable {
	final Audio302080 this$0;
	final AudioItem val$item;
	
    Audio302080$18(Audio302080 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        // Here prepareTrackInfoDialog runs before the fields are filled in, unlike the callback
        // path.
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
