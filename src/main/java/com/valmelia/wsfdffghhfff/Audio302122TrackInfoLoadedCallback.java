/*
 * A callback that ends a track info lookup for one item on the owner activity. It clears
 * trackInfoTask and pendingItem and takes the title and description from the item. Artist, album
 * and year come from the result, or are blank when the result is null. It then empties the station
 * text and resets the scroll before showing dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302122TrackInfoLoadedCallback
implements TrackInfoCallback
{
	final Audio302122 activity;
	final AudioItem item;
	
    Audio302122TrackInfoLoadedCallback(Audio302122 owner, AudioItem item) {
    	this.activity = owner;
    	this.item = item;
    }

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dismiss the track info progress dialog
		activity.removeDialog(3);
		
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		
		if(trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		
		activity.trackShoutcast = "";
		
		activity.trackDescription = item.description;

		activity.showingTrackInfo = true;
		activity.scrollY = 0;
		// Show the track dialog
		activity.showDialog(2);
	}
}
