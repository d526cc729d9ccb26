/*
 * Runnable that closes dialog 3, clears the owner's pending task and track, and opens dialog 2
 * showing only the item's title and description, with the artist, album, year and shoutcast fields
 * empty.
 */
package com.valmelia.wsfdffghhfff;

final class TrackInfoFallback implements Runnable {
	final Audio302064 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio302064 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrack = null;
        // The scroll is reset before the fields are filled and before showingTrackInfo is set.
        owner.trackInfoScrollY = 0;

        owner.trackInfoTitle = item.title;
        // These are the same field values TrackInfoLoadedCallback sets when it receives null track
        // info.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
