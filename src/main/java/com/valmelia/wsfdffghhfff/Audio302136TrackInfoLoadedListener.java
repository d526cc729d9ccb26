/*
 * Callback that shows a track-info result for item in dialog 2, after removing dialog 3 and
 * clearing trackInfoTask and trackInfoItem.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302136TrackInfoLoadedListener implements TrackInfoCallback {
	
	final Audio302136 owner;
	final AudioItem item;
	
	Audio302136TrackInfoLoadedListener(Audio302136 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Artist, album and year come from trackInfo when present and are empty otherwise;
		// shoutcast is empty either way.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year; 
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = ""; 
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
