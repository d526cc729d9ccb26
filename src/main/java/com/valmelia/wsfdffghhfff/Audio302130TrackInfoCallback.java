package com.valmelia.wsfdffghhfff;

final class Audio302130TrackInfoCallback implements TrackInfoCallback {
	final Audio302130 audio;
	final AudioItem item;
	
	Audio302130TrackInfoCallback(Audio302130 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 shows progress while getting the track info, dialog 2 shows the track info.
		audio.removeDialog(3);
		// Blocking ends before the fields change and begins again just before dialog 2 is shown.
		audio.endTrackInfoBlocking();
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
		audio.updateUIAccessibility();
		audio.showingTrackInfo = true;
		audio.beginTrackInfoBlocking();
		audio.showDialog(2);
	}

}
