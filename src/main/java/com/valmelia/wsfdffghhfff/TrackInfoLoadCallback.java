/*
 * Handles a finished track-info lookup for one item: it closes dialog 3, clears the owner's
 * pending task and item, takes the title and description from the item and artist, album and year
 * from the result, then shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class TrackInfoLoadCallback
    implements TrackInfoCallback
{
    private final AudioItem item;
    private final Audio302058 owner;

    TrackInfoLoadCallback(Audio302058 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of kept from an earlier track.
        if(trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showingTrackInfo = true;
        // Here the scroll is reset after showingTrackInfo is set.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
