package com.valmelia.wsfdffghhfff;

/**
 * Fills the track info fields from a lookup for audioItem, then shows dialog 2.
 */
final class Audio302113TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio302113 audio;
	final AudioItem audioItem;

	Audio302113TrackInfoLoadedCallback(Audio302113 owner, AudioItem item) {
		this.audio = owner;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.audioItem.title;
		// A null trackInfo clears artist, album and year, so no values from an earlier item
		// remain.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoYear = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoArtist = "";
		}
		// Always cleared, since this lookup gives no value for it.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.audioItem.description;
		this.audio.showingTrackInfo = true;
		this.audio.trackInfoScrollY = 0;
		this.audio.showDialog(2);
	}
}
