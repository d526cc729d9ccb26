/*
 * A callback that completes a track info lookup on the owner activity. It removes dialog 3 and
 * clears trackInfoTask and pendingItem. It copies artist, album and year from the result, or
 * blanks them for a null result, and takes the title and description from the item. It then resets
 * the scroll and shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302124TrackInfoCallback implements TrackInfoCallback {
	
	final Audio302124 activity;
	final AudioItem item;
	
	Audio302124TrackInfoCallback(Audio302124 owner, AudioItem item) {
		super();
		this.activity = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
	
}
