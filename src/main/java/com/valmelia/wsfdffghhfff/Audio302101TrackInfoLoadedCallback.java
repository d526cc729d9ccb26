package com.valmelia.wsfdffghhfff;

final class Audio302101TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio302101 audio;
	final AudioItem item;

	Audio302101TrackInfoLoadedCallback(Audio302101 owner, AudioItem item) {
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.trackInfoLoader = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Title and description always come from the item. Artist, album and year fall back to
		// empty strings when no track info arrived.
		if (null != trackInfo) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
