package com.valmelia.wsfdffghhfff;

/**
 * Shows dialog 2 with only audioItem's title and description; no other track details are used.
 */
final class Audio302113TrackInfoFallback implements Runnable {
	final Audio302113 audio;
	final AudioItem audioItem;

	Audio302113TrackInfoFallback(Audio302113 owner, AudioItem item) {
		this.audio = owner;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoScrollY = 0;
		this.audio.trackInfoTitle = this.audioItem.title;
		// Artist, album, year and shoutcast are cleared so that values from an earlier item do not
		// show.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.audioItem.description;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
