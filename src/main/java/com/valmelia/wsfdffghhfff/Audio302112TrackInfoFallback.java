package com.valmelia.wsfdffghhfff;

/**
 * This gives the same view as a null track-info result, using only the item's title and
 * description.
 */
final class Audio302112TrackInfoFallback implements Runnable {
	Audio302112TrackInfoFallback(final Audio302112 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoScrollY = 0;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
	
	final Audio302112 owner;
	final AudioItem item;
}
