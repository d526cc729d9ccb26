package com.valmelia.wsfdffghhfff;

final class Audio302140TrackInfoFallback implements Runnable {
	
	final AudioItem item;
	
	final Audio302140 outer;
	
	Audio302140TrackInfoFallback(Audio302140 owner, AudioItem item) {
		this.outer = owner;
		this.item = item;
	}
	
	/**
	 * Used when there is no track info: only the item's title and description are shown, and every
	 * other field is blank.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.currentLoader = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoScrollY = 0;
		Audio302140 activity = this.outer;
		activity.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
