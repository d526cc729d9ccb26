/*
 * A callback that closes a track info lookup for one item on the owner. It removes dialog 3 and
 * clears pendingTask and pendingItem, then fills the track fields. Title and description always
 * come from the item. Artist, album and year come from the result, or are empty when it is null.
 * The station text is left empty. The scroll is reset and dialog 2 is shown.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302123TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio302123 owner;
	final AudioItem item;
	
	Audio302123TrackInfoLoadedCallback(Audio302123 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	owner.removeDialog(3);
    	owner.pendingTask = null;
    	owner.pendingItem = null;
        if(trackInfo != null) {
        	owner.trackInfoTitle = item.title;
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        	owner.trackInfoShoutcast = "";
        	owner.trackInfoDescription = item.description;
        } else {
        	owner.trackInfoTitle = item.title;
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        	owner.trackInfoShoutcast = "";
        	owner.trackInfoDescription = item.description;
        }

    	owner.showingTrackInfo = true;
    	owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
