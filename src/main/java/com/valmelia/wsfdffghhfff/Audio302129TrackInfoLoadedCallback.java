/*
 * Handles fetched track info for one item by closing dialog 3, clearing trackInfoTask and
 * gettingTrackItem, storing the item's title and description plus artist, album and year, then
 * opening dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302129TrackInfoLoadedCallback implements TrackInfoCallback {

  final  Audio302129 owner;
  final    AudioItem       item;

  Audio302129TrackInfoLoadedCallback(Audio302129 owner,
    AudioItem item)
  {
      super();
     this.owner= owner;
    this.item=item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
    owner.gettingTrackItem = null;
      owner.trackInfoTitle = item.title;
    // When trackInfo is null, those three fields become empty strings rather than null.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum  = trackInfo.album;
      owner.trackInfoYear   = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum  = "";
      owner.trackInfoYear   = "";
    }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription= item.description;
      owner.showingTrackInfo = true;
    owner.trackInfoScrollY = 0;
      owner.showDialog(2);
  }
}
