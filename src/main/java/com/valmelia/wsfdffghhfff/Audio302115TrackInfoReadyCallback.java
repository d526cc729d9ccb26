package com.valmelia.wsfdffghhfff;

// Fills in the track fields and shows the track info dialog
final class Audio302115TrackInfoReadyCallback implements TrackInfoCallback
{
   final Audio302115 owner;
   final AudioItem item;

   Audio302115TrackInfoReadyCallback(Audio302115 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   @Override
   public final void onTrackInfo(TrackInfo result)
   {
      // Dialog 3 is removed before dialog 2 is shown, so both are not open together.
      owner.removeDialog(3);
      owner.trackTask = null;
      owner.trackItem = null;


      owner.trackInfoTitle = item.title;

      if (result != null)
      {
         owner.trackInfoArtist = result.artist;
         owner.trackInfoAlbum = result.album;
         owner.trackInfoYear = result.year;

      } else
      {
         // Empty strings rather than null, so the fields show blank when no info came back.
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
}
