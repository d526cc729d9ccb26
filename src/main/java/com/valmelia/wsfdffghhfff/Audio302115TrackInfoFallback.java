package com.valmelia.wsfdffghhfff;

// Shows the track info dialog with only the item's own title and description
final class Audio302115TrackInfoFallback implements Runnable
{
   final Audio302115 audio;
   final AudioItem item;

   Audio302115TrackInfoFallback(Audio302115 owner, AudioItem item)
   {
      audio = owner;
      this.item = item;
   }
   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.trackTask = null;
      audio.trackItem = null;
      audio.trackInfoScrollY = 0;
      audio.trackInfoTitle = item.title;
      // Only the item's own title and description are available here; the rest are blanked.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;


      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
