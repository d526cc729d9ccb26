package com.valmelia.wsfdffghhfff;

final class Audio302101TrackInfoFallback implements Runnable {
	final Audio302101 audio;
	final AudioItem item;

	Audio302101TrackInfoFallback(Audio302101 owner, AudioItem item) {
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoLoader = null;
		audio.pendingItem = null;
		// This shows only the item's own title and description, with the other fields blank.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
