package com.valmelia.wsfdffghhfff;

final class Audio302130TrackInfoCallback implements TrackInfoCallback {
	final Audio302130 audio;
	final AudioItem item;
	
	Audio302130TrackInfoCallback(Audio302130 owner, AudioItem item) {
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 shows progress while getting the track info, dialog 2 shows the track info.
		audio.removeDialog(3);
		// The request is cleared before the fields change, and the scroll reset just before dialog 2 is shown.
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Null info clears artist, album and year, so values from a previous track never appear.
		if (info != null) {
	        audio.trackInfoArtist = info.artist;
	        audio.trackInfoAlbum = info.album;
	        audio.trackInfoYear = info.year;
		} else {
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}

}
