package com.valmelia.wsfdffghhfff;

final class Audio302133$17 implements TrackInfoCallback
{
    final Audio302133 this$0;
    final AudioItem val$item;

    /**
     * The fields are filled before showDialog(2), so the dialog shows this item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year, so values from the previous track are not
        // shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }

    Audio302133$17(Audio302133 audio302133, AudioItem audioitem)
    {
        this$0 = audio302133;
        val$item = audioitem;
    }
}
