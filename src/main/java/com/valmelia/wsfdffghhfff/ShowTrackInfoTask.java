package com.valmelia.wsfdffghhfff;

/**
 * Shows track info without artist, album or year details.
 */
final class ShowTrackInfoTask implements Runnable {

	/** Force closure to access {@link Audio302059}. */
	final Audio302059 activity;
	/** Force closure to access {@link AudioItem} playlist item. */
	final AudioItem item;

	ShowTrackInfoTask(Audio302059 owner, AudioItem item) { 
		this.activity = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the wait dialog, dialog 2 the track info dialog
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		// Unlike the loaded callback, the view is prepared here before the fields are filled.
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		// Artist, album and year are always blank here, whatever the item holds.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
};
