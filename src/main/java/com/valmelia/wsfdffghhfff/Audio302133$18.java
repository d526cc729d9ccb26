package com.valmelia.wsfdffghhfff;

final class Audio302133$18
    implements Runnable
{
    final Audio302133 this$0;
    final AudioItem val$item;

    /**
     * This is the same as onTrackInfo with no info: only the title and description are kept. Here
     * the scroll is reset before the fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio302133$18(Audio302133 audio302133, AudioItem audioitem)
    {
        this$0 = audio302133;
        val$item = audioitem;
    }
}
