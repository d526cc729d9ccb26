/*
 * Fills the owner's track-info fields from the item's title and description only, blanking artist,
 * album, year and the shoutcast field, clears the pending metadata request, resets scrolling, then
 * removes dialog 3 and shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class TrackInfoApplyTask implements Runnable
{
   final Audio302098 outer;
   final AudioItem item;
   
   TrackInfoApplyTask(Audio302098 owner, AudioItem item)
   {
      this.outer = owner;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.metadataTask = null;
      outer.pendingItem = null;
      outer.trackInfoTitle = item.title;
      outer.trackInfoYear = outer.trackInfoAlbum = outer.trackInfoArtist = outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2); 
   }
}
