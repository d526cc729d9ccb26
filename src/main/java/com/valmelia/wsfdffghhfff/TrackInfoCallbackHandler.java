/*
 * Receives the result of a track-info lookup and copies it, with the item's title and description,
 * into the owner's fields before replacing dialog 3 with dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class TrackInfoCallbackHandler implements TrackInfoCallback {

    final Audio302061 audio;

    final AudioItem item;

    TrackInfoCallbackHandler(Audio302061 owner, AudioItem item) {this.audio = owner; this.item = item;}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year left blank, the same as
        // ShowTrackInfoRunnable.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whether or not a lookup result arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.scrollY = 0;
        audio.showDialog(2);
    }
}
