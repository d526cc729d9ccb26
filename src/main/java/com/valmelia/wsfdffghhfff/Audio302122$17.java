package com.valmelia.wsfdffghhfff;

final class Audio302122$17
implements TrackInfoListener
{
	final Audio302122 activity;
	final AudioItem item;
	
    Audio302122$17(Audio302122 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dismiss the track info progress dialog
		activity.removeDialog(3);
		
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The Shoutcast field is always blank for playlist items.
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;

		/* 
		* Now we display it, after updating the dialog with track info for
		* the artist, album, etc
		*/
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackDialog();
		// Show the track dialog
		activity.showDialog(2);
	}
}
