/*
 * On receiving track info, removes dialog 3 from the owning Audio302087, clears its pending
 * request and fills its track-info fields from the item and the result, then shows dialog 2. A
 * null result leaves artist, album and year empty, the shoutcast field is always blank, and the
 * scroll position is reset.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302087TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio302087 owner;
	final AudioItem item;
	
	Audio302087TrackInfoReadyCallback(Audio302087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The pending request is cleared, so a recreation after dialog 2 is shown does not fetch
		// it again.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	
}
