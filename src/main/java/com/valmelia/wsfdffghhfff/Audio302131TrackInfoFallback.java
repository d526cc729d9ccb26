package com.valmelia.wsfdffghhfff;

/**
 * Shows the item's title and description with every other field blanked.
 */
final class Audio302131TrackInfoFallback implements java.lang.Runnable {

	final Audio302131 audio;
	final com.valmelia.wsfdffghhfff.AudioItem item;
	
	Audio302131TrackInfoFallback(Audio302131 owner, com.valmelia.wsfdffghhfff.AudioItem item) {
		this.audio = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoLoader = null;
		audio.pendingItem = null;
		// Unlike the track-info callback, this resets the scroll before the fields are filled.
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);

	}

}
