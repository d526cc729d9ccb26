/*
 * Receives fetched track info for one AudioItem, clears the owner's pending fetch, copies the
 * item's title and description and the info's artist, album and year into the owner's fields, then
 * opens dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302126TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio302126 owner;
    final AudioItem item;
    
    Audio302126TrackInfoLoadCallback(Audio302126 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and year, so nothing from a
        // previously shown track remains.
        if (null != info) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;

        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
