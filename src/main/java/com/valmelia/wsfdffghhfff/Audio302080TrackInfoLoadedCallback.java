/*
 * Receives the TrackInfo fetched for one AudioItem and shows it in the owner's dialog 2. It first
 * drops progress dialog 3 and clears infoTask and pendingItem, so no request looks in flight. All
 * fields are written before showDialog(2), because the dialog's prepare step reads them.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302080TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio302080 owner;
	final AudioItem item;
	
    Audio302080TrackInfoLoadedCallback(Audio302080 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with only the item's own title and description
        // filled in.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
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
