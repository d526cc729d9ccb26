package com.valmelia.wsfdffghhfff;

/**
 * Fills the owner's current-item fields from the loaded info, then swaps dialog 3 for dialog 2.
 */
final class Audio302085$17 implements TrackInfoCallback {
	final Audio302085 owner;
	final AudioItem item;
	
	Audio302085$17( Audio302085 a, AudioItem ai ) { this.owner = a; this.item = ai; }
		
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		Audio302085.access$5100(owner);
		
		owner.currentItemTitle = item.title;
		// With no info, artist, album and year are blanked so values from an earlier item are not
		// shown.
		if (info != null) {
			owner.currentItemArtist = info.artist;
			owner.currentItemAlbum = info.album;
			owner.currentItemYear = info.year;
		} else {
			owner.currentItemArtist = "";
			owner.currentItemAlbum = "";
			owner.currentItemYear = "";
		}
		owner.currentItemShoutcast = "";
		owner.currentItemDescription = item.description;
		
		Audio302085.access$4900(owner);
		// Set before showDialog so the dialog is built with the track info state already on.
		owner.showingTrackInfo = true;
		Audio302085.access$5300(owner);
		owner.showDialog(2);
	}
}
