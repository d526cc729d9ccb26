package com.valmelia.wsfdffghhfff;

final class Audio302127$17 implements TrackInfoCallback {
	
	final Audio302127 this$0;
	final AudioItem val$item;
	
	Audio302127$17(Audio302127 audio302127, AudioItem audioitem) {
		this$0 = audio302127;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo tracks) {
        // Closes dialog 3 and the loading message before dialog 2 opens.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Null track info blanks artist, album and year instead of keeping the previous track's
        // values.
        if (tracks != null) {
            this$0.trackInfoArtist = tracks.artist;
            this$0.trackInfoAlbum = tracks.album;
            this$0.trackInfoYear = tracks.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Every field is assigned before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
