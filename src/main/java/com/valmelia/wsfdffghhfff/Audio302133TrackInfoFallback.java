package com.valmelia.wsfdffghhfff;

final class Audio302133TrackInfoFallback
    implements Runnable
{
    final Audio302133 owner;
    final AudioItem item;

    /**
     * This is the same as onTrackInfo with no info: only the title and description are kept. Here
     * the scroll is reset before the fields are set.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio302133TrackInfoFallback(Audio302133 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
