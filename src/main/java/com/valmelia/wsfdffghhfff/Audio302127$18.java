package com.valmelia.wsfdffghhfff;

/**
 * Shows the item's own title and description, with artist, album, year and shoutcast cleared to
 * empty strings.
 */
final class Audio302127$18 implements Runnable {
	
	final Audio302127 this$0;
	final AudioItem val$item;
	
	Audio302127$18(Audio302127 audio302127, AudioItem audioitem) {
		this$0 = audio302127;
		val$item = audioitem;
	}

	@Override
	public final void run() {
        // Closes dialog 3 before dialog 2 is opened.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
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
