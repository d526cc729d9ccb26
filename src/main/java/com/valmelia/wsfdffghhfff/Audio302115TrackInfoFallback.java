/*
 * A runnable that ends a track info request on the owner without lookup data. It removes dialog 3,
 * clears trackTask and trackItem, resets the scroll to the top, blanks the artist, album, year and
 * station fields, and then shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

// Shows the track info dialog with only the item's own title and description
final class Audio302115TrackInfoFallback implements Runnable
{
   final Audio302115 owner;
   final AudioItem item;

   Audio302115TrackInfoFallback(Audio302115 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }
   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.trackTask = null;
      owner.trackItem = null;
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
}
