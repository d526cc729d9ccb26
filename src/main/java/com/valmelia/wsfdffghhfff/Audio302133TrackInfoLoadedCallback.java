/*
 * Callback that turns a track-info result into the owner's fields for dialog 2: it first removes
 * dialog 3 and nulls pendingTask and pendingItem, then sets title and description from the item.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302133TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio302133 owner;
    final AudioItem item;

    /**
     * The fields are filled before showDialog(2), so the dialog shows this item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year instead of leaving an earlier track's
        // values; shoutcast is blanked whatever the result.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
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

    Audio302133TrackInfoLoadedCallback(Audio302133 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
