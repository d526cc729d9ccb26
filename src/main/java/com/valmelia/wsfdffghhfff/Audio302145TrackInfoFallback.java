package com.valmelia.wsfdffghhfff;

final class Audio302145TrackInfoFallback implements Runnable
{

  final Audio302145 audio;
  final AudioItem item;


  Audio302145TrackInfoFallback(Audio302145 owner, AudioItem item)
  {
    audio = owner;
    this.item = item;
    
  }

  /**
   * This gives the same result as Audio302145TrackInfoLoadedCallback with a null TrackInfo, except that the
   * scroll is reset before the fields change.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    
    audio.infoTask = null;
    audio.infoTrack = null;
    audio.trackInfoScrollY = 0;

    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    return;
  }
}
