/*
 * Callback that removes dialog 3, clears metadataTask and pendingTrackItem, and sets every
 * track-info field of the owner before showing dialog 2, with title and description from the item
 * and artist, album and year from the result.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302092TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio302092 outer;

	final AudioItem item;

    Audio302092TrackInfoLoadedCallback(Audio302092 owner, AudioItem item)
    {
    	outer = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with these three blank so nothing from an earlier
        // track remains.
        if(trackinfo == null)
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        } else
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
