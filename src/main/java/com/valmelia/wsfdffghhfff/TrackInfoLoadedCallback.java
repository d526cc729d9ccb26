package com.valmelia.wsfdffghhfff;

/** 
 * Updates UI after receiving track info. 
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	/** Force closure to access {@link Audio302059}. */
	final Audio302059 activity;
	/** Force closure to access {@link AudioItem} playlist item. */
	final AudioItem item;

	TrackInfoLoadedCallback(
			Audio302059 owner, AudioItem item) { 
		this.activity = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the wait dialog, dialog 2 the track info dialog
		activity.removeDialog(3);
		// Resetting first means no value from a previous track remains in the fields set below.
		activity.pendingTask = null;
		activity.pendingItem = null;
		
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else /* Track info missing */ {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The Shoutcast field is always blank on this path.
		activity.trackInfoShoutcast = "";					
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
};
