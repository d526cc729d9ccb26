package com.valmelia.wsfdffghhfff;

// Shows the track info dialog with only the item's title and description.
final class TrackInfoRunnable implements Runnable {
	
	final Audio302124 activity;
	final AudioItem item;
	
	TrackInfoRunnable(Audio302124 owner, AudioItem item) {
		super();
		this.activity = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Same steps as Audio302124TrackInfoCallback, except the scroll is reset before the strings
		// are assigned.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		// Cleared explicitly so no values from an earlier track appear.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
