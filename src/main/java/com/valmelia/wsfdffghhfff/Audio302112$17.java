package com.valmelia.wsfdffghhfff;

final class Audio302112$17 implements TrackInfoCallback {
	Audio302112$17(final Audio302112 service,
			final AudioItem a) {
		this.this$0 = service;
		this.val$a = a;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$a.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			// Without track info these fields are blanked, so values from an earlier track are not
			// shown.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showDialog(2);
	}
	
	final Audio302112 this$0;
	final AudioItem val$a;
}
