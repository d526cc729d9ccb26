/*
 * A callback that closes one track info lookup on the owner. It removes dialog 3 and clears
 * infoTask and pendingItem. Artist, album and year come from the result, or are set to empty
 * strings when the result is null. Title and description always come from the item, the station
 * text is always empty, and the scroll restarts at the top before dialog 2 opens.
 */
package com.valmelia.wsfdffghhfff;

/**
 * Fills the track info fields from a lookup for item, then shows dialog 2.
 */
final class Audio302113TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio302113 owner;
	final AudioItem item;

	Audio302113TrackInfoLoadedCallback(Audio302113 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoYear = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoArtist = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoScrollY = 0;
		this.owner.showDialog(2);
	}
}
