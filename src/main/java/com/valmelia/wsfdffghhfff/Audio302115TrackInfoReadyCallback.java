package com.valmelia.wsfdffghhfff;

// Fills in the track fields and shows the track info dialog
final class Audio302115TrackInfoReadyCallback implements TrackInfoCallback
{
   final Audio302115 audio;
   final AudioItem item;

   Audio302115TrackInfoReadyCallback(Audio302115 owner, AudioItem item) {
      audio = owner;
      this.item = item;
   }
   @Override
   public final void onTrackInfo(TrackInfo result)
   {
      // Dialog 3 is removed before dialog 2 is shown, so both are not open together.
      audio.removeDialog(3);
      audio.trackTask = null;
      audio.trackItem = null;


      audio.trackInfoTitle = item.title;

      if (result != null)
      {
         audio.trackInfoArtist = result.artist;
         audio.trackInfoAlbum = result.album;
         audio.trackInfoYear = result.year;

      } else
      {
         // Empty strings rather than null, so the fields show blank when no info came back.
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      audio.showingTrackInfo = true;
      audio.trackInfoScrollY = 0;
      audio.showDialog(2);
   }
}
