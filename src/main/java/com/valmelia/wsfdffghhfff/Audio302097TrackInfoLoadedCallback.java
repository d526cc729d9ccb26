package com.valmelia.wsfdffghhfff;

final class Audio302097TrackInfoLoadedCallback implements com.valmelia.wsfdffghhfff.TrackInfoCallback {

	/*
	 * @see com.valmelia.wsfdffghhfff.TrackInfoCallback#onTrackInfo(TrackInfo)
	 */
	@Override
	public final void onTrackInfo(com.valmelia.wsfdffghhfff.TrackInfo trackInfo) {
		// Rewrites every info field so nothing from an earlier track carries over. A null
		// trackInfo leaves artist, album and year empty, and the stream section is always empty.
		outer.removeDialog(3);
		outer.backgroundTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	Audio302097TrackInfoLoadedCallback(Audio302097 owner, AudioItem item) {
		super();
		this.outer = owner;
		this.item = item;
	}
	
	final Audio302097 outer;
	final AudioItem item;
}
