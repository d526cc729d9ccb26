package com.valmelia.wsfdffghhfff;

/**
 * Displays a track information dialog once track metadata has been retrieved.
 */
final class TrackInfoHandler implements TrackInfoCallback {

	/**
	 * Initialize with owner access and the related track.
	 */
	TrackInfoHandler(Audio302060 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	/** Owner access point. */
	private final Audio302060 owner;

	/** Associated item. */
	private final AudioItem item;

	@Override
	/**
	 * Fills in and displays the track information dialog from the passed metadata, or with
	 * blank artist, album and year if there is none.
	 */
	public final void onTrackInfo(TrackInfo meta_data) {
		// Dismiss the progress dialog that may have been launched when retrieving its listener. 
		owner.removeDialog(3);
		// The pending request is cleared before the dialog fields are filled.
		owner.metadataTask = null;
		owner.pendingItem = null;
		       
		// Update owner's track information worksheet.
		owner.trackInfoTitle = item.title;
		// Null metadata blanks these fields so values from an earlier track are not shown.
		if (meta_data != null){
			owner.trackInfoArtist = meta_data.artist;
			owner.trackInfoAlbum = meta_data.album;
			owner.trackInfoYear = meta_data.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// No shoutcast metadata is shown.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
        // showingTrackInfo is set before the dialog is shown.
        owner.showDialog(2);
	}
}
