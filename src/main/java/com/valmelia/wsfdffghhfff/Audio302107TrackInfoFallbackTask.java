/*
 * Drops the owner's infoTask and pendingItem, resets the scroll offset, fills the track-info
 * fields from the item alone, and replaces dialog 3 with dialog 2.
 */
package com.valmelia.wsfdffghhfff;

/**
 * Shows only the item's title and description, with the other fields empty.
 */
final class Audio302107TrackInfoFallbackTask implements Runnable {

	Audio302107TrackInfoFallbackTask(final Audio302107 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio302107 owner;

	private final AudioItem item;

	@Override
	public final void run() {

		owner.removeDialog(3);

		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Every field is set before showDialog(2), which runs the owner's dialog create and
		// prepare callbacks.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
