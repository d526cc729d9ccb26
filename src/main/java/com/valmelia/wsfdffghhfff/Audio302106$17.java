package com.valmelia.wsfdffghhfff;

final class Audio302106$17 implements TrackInfoCallback {	final AudioItem item;
	final Audio302106 owner;
	Audio302106$17(Audio302106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo leaves artist, album and year empty instead of null.
		owner.removeDialog(3);
		owner.cleanupWorker();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.title;
			owner.trackInfoAlbum = trackInfo.description;
			owner.trackInfoYear = trackInfo.e;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The copy runs only after every field is set, so it picks up the new values before dialog
		// 2 is shown.
		owner.copyTrackInfoDataToOrientationAxis();
		owner.showingTrackInfo = true;
		owner.beginTrackInfoHideTimer();
		owner.showDialog(2);
	}
}
