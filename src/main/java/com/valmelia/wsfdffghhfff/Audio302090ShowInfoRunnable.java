/*
 * Opens the track info dialog for an item using only its own title and description, after removing
 * dialog 3 and clearing any pending loader; artist, album, year and shoutcast are left empty.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302090ShowInfoRunnable implements Runnable
{
   Audio302090ShowInfoRunnable(Audio302090 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.trackInfoLoader = null;
      owner.trackInfoItem = null;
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

   final Audio302090 owner;
   final AudioItem item;
}
