package com.valmelia.wsfdffghhfff;

/**
 * Track info callback for one item.
 */
final class Audio302080$17 implements TrackInfoCallback {
	final Audio302080 this$0;
	final AudioItem val$item;
	
    Audio302080$17(Audio302080 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
        // When info is null, artist, album and year are set to empty strings so values from an
        // earlier track are not shown. Title and description always come from the item.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Views are updated and the flag set before the dialog is prepared and shown.
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
    }
}
