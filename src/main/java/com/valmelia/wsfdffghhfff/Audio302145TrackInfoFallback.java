package com.valmelia.wsfdffghhfff;

final class Audio302145TrackInfoFallback implements Runnable
{

  final Audio302145 owner;
  final AudioItem item;


  Audio302145TrackInfoFallback(Audio302145 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
    
  }

  /**
   * This gives the same result as Audio302145TrackInfoLoadedCallback with a null TrackInfo, except that the
   * scroll is reset before the fields change.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    
    owner.infoTask = null;
    owner.infoTrack = null;
    owner.trackInfoScrollY = 0;

    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    return;
  }
}
