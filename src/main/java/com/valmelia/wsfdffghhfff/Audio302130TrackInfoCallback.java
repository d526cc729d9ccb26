package com.valmelia.wsfdffghhfff;

final class Audio302130TrackInfoCallback implements TrackInfoCallback {
	final Audio302130 owner;
	final AudioItem item;
	
	Audio302130TrackInfoCallback(Audio302130 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 shows progress while getting the track info, dialog 2 shows the track info.
		owner.removeDialog(3);
		// The request is cleared before the fields change, and the scroll reset just before dialog 2 is shown.
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Null info clears artist, album and year, so values from a previous track never appear.
		if (info != null) {
	        owner.trackInfoArtist = info.artist;
	        owner.trackInfoAlbum = info.album;
	        owner.trackInfoYear = info.year;
		} else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

}
