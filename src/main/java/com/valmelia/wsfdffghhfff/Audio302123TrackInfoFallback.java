/*
 * Removes dialog 3, clears the pending task and item, and fills the track info fields for dialog 2
 * from the item alone.
 */
package com.valmelia.wsfdffghhfff;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio302123TrackInfoFallback implements Runnable {

	final Audio302123 owner;
	final AudioItem item;
	
	Audio302123TrackInfoFallback(Audio302123 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
    	owner.removeDialog(3);
    	owner.pendingTask = null;
    	owner.pendingItem = null;
    	owner.trackInfoScrollY = 0;
    	owner.trackInfoTitle = item.title;
    	// Artist, album, year and shoutcast are blanked so values from an earlier item do not
    	// show.
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = ""; 
    	owner.trackInfoDescription = item.description;
    	owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
