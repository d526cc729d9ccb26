/*
 * Applies a finished track-info lookup for one item to the owner, clears the owner's trackInfoTask
 * and pendingItem, and replaces dialog 3 with dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302106TrackInfoLoadedCallback implements TrackInfoCallback {	final AudioItem item;
	final Audio302106 owner;
	Audio302106TrackInfoLoadedCallback(Audio302106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo leaves artist, album and year empty instead of null.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Artist, album and year are copied from trackInfo as given, so a non-null trackInfo with
		// null fields stores those nulls.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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
