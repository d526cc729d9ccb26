/*
 * Receives fetched track info for one item, closes dialog 3, clears the pending fetch state,
 * copies artist, album and year into the owner's fields, then opens dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302127TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio302127 owner;
	final AudioItem item;
	
	Audio302127TrackInfoLoadedCallback(Audio302127 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings for artist, album and year.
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
