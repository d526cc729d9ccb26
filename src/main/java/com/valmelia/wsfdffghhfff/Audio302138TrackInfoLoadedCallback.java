/*
 * Takes a track-info lookup result for one item and shows it in dialog 2. It first removes dialog
 * 3 and clears the owner's pending task and item. Title and description always come from the item,
 * and shoutcast is always blank.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302138TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio302138 owner;
    final AudioItem item;


    Audio302138TrackInfoLoadedCallback(Audio302138 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfoResult) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values left over from an earlier track
        // are not shown.
        if (null != trackInfoResult) {
            owner.trackInfoArtist = trackInfoResult.artist;
            owner.trackInfoAlbum = trackInfoResult.album;
            owner.trackInfoYear = trackInfoResult.year;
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
