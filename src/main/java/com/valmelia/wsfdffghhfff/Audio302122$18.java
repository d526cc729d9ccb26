package com.valmelia.wsfdffghhfff;

/**
 * Fallback that shows the track dialog using only the item's own title and description.
 */
final class Audio302122$18
implements Runnable
{
	final Audio302122 activity;
	final AudioItem item;

	Audio302122$18(Audio302122 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
	}

	@Override
	public void run() {
		// Dismiss the track info progress dialog
		activity.removeDialog(3);

		activity.clearTrackInfo();
		// Unlike the listener path, prepareTrackDialog runs here before the fields are filled and
		// before showingTrackInfo is set.
		activity.prepareTrackDialog();
		activity.trackInfoTitle = item.title;

		// No track info available; only what the playlist item contains is shown
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		/* 
		* Now we display it, after updating the dialog with track info for
		* the artist, album, etc
		*/
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		// Show the track dialog
		activity.showDialog(2);
	}
}
