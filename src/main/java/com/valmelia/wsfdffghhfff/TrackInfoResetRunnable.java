package com.valmelia.wsfdffghhfff;

final class TrackInfoResetRunnable implements Runnable {
	final Audio302087 owner;
	final AudioItem item;
	
	TrackInfoResetRunnable(Audio302087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	// shows the track info dialog with only the item's title and description
	@Override
	public final void run() {
		// Same steps as Audio302087TrackInfoReadyCallback, but artist, album and year are always blank.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
