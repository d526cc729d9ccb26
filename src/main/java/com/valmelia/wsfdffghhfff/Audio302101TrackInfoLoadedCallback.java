/*
 * Fills the owner's track info fields from a loaded TrackInfo and opens dialog 2, after closing
 * dialog 3 and clearing the pending loader and item. Title and description come from the item, and
 * a null TrackInfo blanks artist, album and year.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302101TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio302101 owner;
	final AudioItem item;

	Audio302101TrackInfoLoadedCallback(Audio302101 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (null != trackInfo) {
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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
