/*
 * Fills the owner's track info fields from fetched details for one item and then shows dialog 2,
 * clearing the pending loader first. The title and description always come from the item itself.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302090TrackInfoListener
  implements TrackInfoCallback
{

  Audio302090TrackInfoListener(Audio302090 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.trackInfoLoader = null;
    owner.trackInfoItem = null;
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if(trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else
    {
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

  final Audio302090 owner;
  final AudioItem item;
}
