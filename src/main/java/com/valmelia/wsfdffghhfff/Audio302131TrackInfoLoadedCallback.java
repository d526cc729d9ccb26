package com.valmelia.wsfdffghhfff;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Audio302131TrackInfoLoadedCallback
	implements TrackInfoCallback {
	
	final Audio302131 audio;
	final com.valmelia.wsfdffghhfff.AudioItem item;
	
	Audio302131TrackInfoLoadedCallback(Audio302131 owner, com.valmelia.wsfdffghhfff.AudioItem item) {
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(com.valmelia.wsfdffghhfff.TrackInfo trackInfo) {
		// Dialog 3 and the pending request are cleared before the fields are filled.
		audio.removeDialog(3);
		audio.trackInfoLoader = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so values from an earlier track are not
		// shown. Title and description always come from the item.
		if (trackInfo != null) {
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
		// Set before showDialog, which runs after it.
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}

}
