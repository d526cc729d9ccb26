/*
 * Callback that fills the owner's track info fields from a TrackInfo result and shows dialog 2,
 * first removing dialog 3 and nulling currentLoader and pendingItem.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302140TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final AudioItem item;
	
	final Audio302140 owner;
	
	Audio302140TrackInfoLoadedCallback(Audio302140 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		this.owner.currentLoader = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// Null info still shows the dialog, with artist, album and year set to empty strings
		// rather than kept from an earlier item.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		// The scroll is reset before dialog 2 is shown.
		this.owner.trackInfoScrollY = 0;
		this.owner.showDialog(2);
	}
}
