package com.valmelia.wsfdffghhfff;

// Shows the track info dialog with only the item's own title and description
final class TrackInfoFallback implements Runnable
{
   final Audio302115 audio;
   final AudioItem item;

   TrackInfoFallback(Audio302115 a, AudioItem ia)
   {
      audio = a;
      item = ia;
   }
   @Override
   public final void run()
   {
      audio.removeDialog(3);
      Audio302115.clearTrackProgress(audio);
      // Unlike TrackInfoReadyCallback, the controls are refreshed before showingTrackInfo is set,
      // so they see its earlier value.
      Audio302115.refreshControls(audio);
      audio.trackTitle = item.title;
      // Only the item's own title and description are available here; the rest are blanked.
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;

      Audio302115.refreshTrackFields(audio);

      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
