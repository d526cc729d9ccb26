/*
 * Runnable that removes the owner's dialog 3, clears its metadata task and pending item, fills the
 * track-info fields from the item's title and description only, blanks the rest and shows dialog
 * 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302091TrackInfoFallback implements Runnable {
	final Audio302091 owner;
	final AudioItem item;
	Audio302091TrackInfoFallback(Audio302091 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
