package com.valmelia.wsfdffghhfff;

// Fills in the track fields and shows the track info dialog
final class TrackInfoReadyCallback implements TrackInfoCallback
{
   final Audio302115 audio;
   final AudioItem item;

   TrackInfoReadyCallback(Audio302115 a, AudioItem ai) {
      audio = a;
      item = ai;
   }
   @Override
   public final void onTrackInfo(TrackInfo result)
   {
      // Dialog 3 is removed before dialog 2 is shown, so both are not open together.
      audio.removeDialog(3);
      Audio302115.clearTrackProgress(audio);


      audio.trackTitle = item.title;

      if (result != null)
      {
         audio.trackArtist = result.artist;
         audio.trackAlbum = result.album;
         audio.trackYear = result.year;

      } else
      {
         // Empty strings rather than null, so the refreshed fields show blank when no info came
         // back.
         audio.trackArtist = "";
         audio.trackAlbum = "";
         audio.trackYear = "";
      }
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;

      Audio302115.refreshTrackFields(audio);

      // Set before refreshControls so the controls reflect the info view being shown.
      audio.showingTrackInfo = true;
      Audio302115.refreshControls(audio);
      // Shown only after the fields are refreshed, so the dialog opens with the new values.
      audio.showDialog(2);
   }
}
