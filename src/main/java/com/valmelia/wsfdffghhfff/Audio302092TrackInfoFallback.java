/*
 * Runnable that removes dialog 3, clears metadataTask and pendingTrackItem, fills only title and
 * description from the item, empties artist, album, year and stream text, resets the scroll to the
 * top and shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302092TrackInfoFallback implements Runnable {
    final Audio302092 outer;

	final AudioItem item;

    Audio302092TrackInfoFallback(Audio302092 owner, AudioItem item)
    {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
