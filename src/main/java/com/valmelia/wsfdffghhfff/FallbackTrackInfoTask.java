package com.valmelia.wsfdffghhfff;

/**
 * Constructs and displays an informational dialog from the on-screen track's properties.
 */
final class FallbackTrackInfoTask implements Runnable {

	/**
	 * Initialize with item data.
	 */
	FallbackTrackInfoTask(Audio302060 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	/** Owner access point. */
	private final Audio302060 owner;

	/** Related metadata per specified track. */
	private final AudioItem item;

	@Override
	/**
	 * Displays the track information dialog with only the track's title and description filled in.
	 */
	public final void run() {
		// Dismiss the progress dialog that may have been launched when retrieving its listener. 
		owner.removeDialog(3);
		       
		owner.metadataTask = null;
		owner.pendingItem = null;

		// Fill in this item's most recent properties in the dialog's form fields.
		owner.trackInfoTitle = item.title;
		// These fields are blanked so values left from an earlier track do not appear.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// The dialog is prepared only after all fields are assigned.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
