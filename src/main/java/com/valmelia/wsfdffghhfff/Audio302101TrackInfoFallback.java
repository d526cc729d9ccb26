package com.valmelia.wsfdffghhfff;

final class Audio302101TrackInfoFallback implements Runnable {
	final Audio302101 owner;
	final AudioItem item;

	Audio302101TrackInfoFallback(Audio302101 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingItem = null;
		// This shows only the item's own title and description, with the other fields blank.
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
