/*
 * When run, shows track info dialog 2 for one item without fetched metadata. It removes progress
 * dialog 3, clears the owner's infoTask and pendingItem, takes title and description from the
 * item, blanks the other fields and scrolls to the top.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302080TrackInfoFallback implements Runnable {
	final Audio302080 owner;
	final AudioItem item;
	
    Audio302080TrackInfoFallback(Audio302080 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
