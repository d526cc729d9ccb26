package com.valmelia.wsfdffghhfff;

final class Audio302062$17 implements TrackInfoCallback {

	final Audio302062 this$0;
	final AudioItem item;
	
	Audio302062$17(Audio302062 activity, final AudioItem item) {
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
		// genre, and the comment is always cleared.
		this$0.removeDialog(3);
		Audio302062.access$5100(this$0);
		this$0.infoTitle = item.title;
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audio302062.access$4900(this$0);
		// The flag is set before showDialog(2).
		this$0.trackInfoShown = true;
		Audio302062.access$5300(this$0);
		this$0.showDialog(2);
	}
}
