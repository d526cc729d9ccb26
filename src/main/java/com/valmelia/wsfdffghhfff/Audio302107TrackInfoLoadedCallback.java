/*
 * Handles arriving track information for one item: it removes dialog 3, clears the owner's pending
 * task and item, and copies title and description from the item and artist, album and year from
 * the info. It then resets the scroll position and shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302107TrackInfoLoadedCallback implements TrackInfoCallback {

	Audio302107TrackInfoLoadedCallback(Audio302107 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio302107 owner;

	private final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo info) {

		owner.removeDialog(3);

		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and year.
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

		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

}
