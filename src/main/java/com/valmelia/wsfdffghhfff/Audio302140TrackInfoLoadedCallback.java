package com.valmelia.wsfdffghhfff;

final class Audio302140TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final AudioItem item;
	
	final Audio302140 outer;
	
	Audio302140TrackInfoLoadedCallback(Audio302140 owner, AudioItem item) {
		this.outer = owner;
		this.item = item;
	}
	
	/**
	 * Dialog 3 is removed and the old track-info state cleared before the new fields are set. A
	 * null trackInfo leaves artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		this.outer.currentLoader = null;
		this.outer.pendingItem = null;
		Audio302140 activity = this.outer;
		activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		// The scroll is reset before dialog 2 is shown.
		this.outer.trackInfoScrollY = 0;
		this.outer.showDialog(2);
	}
}
