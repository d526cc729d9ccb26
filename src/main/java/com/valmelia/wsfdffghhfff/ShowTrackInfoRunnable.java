/*
 * Runs the fallback track-info display when no track details are available: it fills the owner's
 * fields from the item alone, leaving artist, album, year and shoutcast blank.
 */
package com.valmelia.wsfdffghhfff;

final class ShowTrackInfoRunnable  implements Runnable
{
    final Audio302061 audio;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio302061 owner, AudioItem item)
    {
        this.audio = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the pending lookup fields cleared before dialog 2 is shown with
        // the new fields.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.scrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
