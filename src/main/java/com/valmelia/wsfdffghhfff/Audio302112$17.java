package com.valmelia.wsfdffghhfff;

final class Audio302112$17 implements TrackInfoCallback {
	Audio302112$17(final Audio302112 service,
			final AudioItem a) {
		this.this$0 = service;
		this.val$a = a;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.dismissLoadingDialog();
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
		this.this$0.showShoutcastInfoAndUpdateTrackListItem();
		this.this$0.showingTrackInfo = true;
		this.this$0.markTrackInfoLoaded();
		// This comes after every trackInfo field is set and markTrackInfoLoaded runs, so dialog 2
		// opens with this item's values.
		this.this$0.showDialog(2);
	}
	
	final Audio302112 this$0;
	final AudioItem val$a;
}
