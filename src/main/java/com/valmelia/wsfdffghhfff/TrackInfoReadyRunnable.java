/*
 * Shows dialog 2 for an item using only its own title and description, after closing the progress
 * dialog and clearing the pending request.
 */
package com.valmelia.wsfdffghhfff;

final class TrackInfoReadyRunnable implements Runnable {
	final Audio302130 audio;
	final AudioItem item;
	
	TrackInfoReadyRunnable(Audio302130 owner, AudioItem item) {
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 shows progress while getting the track info, dialog 2 shows the track info.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
	    // Fields with no source here are set to empty strings, so no values from an earlier item
	    // stay.
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
