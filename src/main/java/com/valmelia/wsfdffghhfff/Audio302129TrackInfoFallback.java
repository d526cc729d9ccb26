/*
 * Opens dialog 2 for one item without fetched info. It clears the owner's pending task and item,
 * resets the scroll, keeps the item's title and description, and blanks artist, album, year and
 * shoutcast before calling showDialog(2).
 */
package com.valmelia.wsfdffghhfff;

final class Audio302129TrackInfoFallback implements Runnable {

  final  Audio302129 owner;
  final    AudioItem       item;

  Audio302129TrackInfoFallback(Audio302129 owner,
    AudioItem item)
  {
      super();
      this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.gettingTrackItem = null;
    owner.trackInfoScrollY = 0;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription= item.description;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
  }
}
