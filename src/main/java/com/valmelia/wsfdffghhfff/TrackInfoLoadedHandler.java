/*
 * Receives fetched TrackInfo for an item and fills the owner's track-info fields: artist, album
 * and year come from the result, or are empty strings when it is null, and title and description
 * come from the item. It clears the pending request, resets scrolling, then replaces dialog 3 with
 * dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class TrackInfoLoadedHandler implements TrackInfoCallback
{
   final Audio302098 outer;
   final AudioItem item;
   
   TrackInfoLoadedHandler(Audio302098 owner, AudioItem item)
   {
      this.outer = owner;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      outer.removeDialog(3);
      outer.metadataTask = null;
      outer.pendingItem = null;
      outer.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      }
      else
      {
         outer.trackInfoYear = outer.trackInfoAlbum = outer.trackInfoArtist = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
