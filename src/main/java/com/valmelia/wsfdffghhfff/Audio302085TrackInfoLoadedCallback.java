/*
 * Fills the owner's track fields from a loaded TrackInfo and the item, then swaps dialog 3 for
 * dialog 2, clearing metadataTask and pendingItem first so no fetch stays marked as pending.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302085TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio302085 owner;
	final AudioItem item;
	
	Audio302085TrackInfoLoadedCallback( Audio302085 owner, AudioItem item ) { this.owner = owner; this.item = item; }
		
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		
		owner.trackTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
