package com.valmelia.wsfdffghhfff;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio302087 owner;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio302087 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The pending reset runnable is cancelled so it cannot overwrite these fields after dialog
		// 2 is shown.
		owner.removeDialog(3);
		owner.cancelTrackInfoResetRunnable();
		owner.trackInfoTitle = item.title;
		// With null info, artist, album and year are blank.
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
		owner.setTrackInfoDialogTexts();
		owner.showingTrackInfo = true;
		owner.updateShowingTrackInfoSince();
		owner.showDialog(2);
	}	
}
