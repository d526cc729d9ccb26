/*
 * Callback that removes dialog 3, clears the pending task and item, takes title and description
 * from the item and artist, album and year from trackInfo (blank when null), blanks the stream
 * text, resets scroll and shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302091TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio302091 owner;
	final AudioItem item;
	Audio302091TrackInfoLoadedCallback(Audio302091 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
