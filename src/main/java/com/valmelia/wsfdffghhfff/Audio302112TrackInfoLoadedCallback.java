/*
 * Handles a completed track-info lookup for one item. The owner's infoTask and pendingItem are
 * cleared, dialog 3 is removed, and dialog 2 is shown with the new fields.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302112TrackInfoLoadedCallback implements TrackInfoCallback {
	Audio302112TrackInfoLoadedCallback(final Audio302112 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// The check is on the reference only, so a non-null trackInfo copies its fields as they
		// are, nulls included.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			// Without track info these fields are blanked, so values from an earlier track are not
			// shown.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		// The scroll offset resets to 0 for each result.
		this.owner.trackInfoScrollY = 0;
		this.owner.showDialog(2);
	}
	
	final Audio302112 owner;
	final AudioItem item;
}
