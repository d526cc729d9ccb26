/*
 * A Runnable that shows the track info dialog using only the item's own title and description,
 * after closing the progress dialog, clearing the pending request and blanking the artist, album,
 * year and shoutcast fields.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302089ShowTrackInfoRunnable implements Runnable {
	private final Audio302089 owner;
	private final AudioItem item;
	
	Audio302089ShowTrackInfoRunnable(Audio302089 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// 3: track info progress dialog, 2: track info dialog
		this.owner.removeDialog(3);
		this.owner.trackInfoLoader = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
