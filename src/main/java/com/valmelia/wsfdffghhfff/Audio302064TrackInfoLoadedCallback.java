/*
 * Callback that closes dialog 3, clears the owner's pending task and track, copies the item's
 * title and description and the fetched artist, album and year into the owner, then opens dialog 2
 * with its scroll at the top.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302064TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio302064 owner;
	final AudioItem item;
	
	Audio302064TrackInfoLoadedCallback(Audio302064 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;

        if (track_info != null) {
            owner.trackInfoArtist = track_info.artist;
            owner.trackInfoAlbum = track_info.album;
            owner.trackInfoYear = track_info.year;
        } else {
            // A null result still opens the dialog, with artist, album and year left empty, the
            // same values TrackInfoFallback uses.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The flag is set before the scroll is reset.
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
	}
}
