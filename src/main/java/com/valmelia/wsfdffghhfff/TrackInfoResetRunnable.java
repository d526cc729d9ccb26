package com.valmelia.wsfdffghhfff;

final class TrackInfoResetRunnable implements Runnable {
	final Audio302087 owner;
	final AudioItem item;
	
	TrackInfoResetRunnable(Audio302087 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	// shows the track info dialog with only the item's title and description
	@Override
	public final void run() {
		// Same steps as TrackInfoReadyCallback, but artist, album and year are always blank.
		owner.removeDialog(3);
		owner.cancelTrackInfoResetRunnable();
		owner.updateShowingTrackInfoSince();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoDialogTexts();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
