package com.valmelia.wsfdffghhfff;

final class Audio302145TrackInfoLoadedCallback implements TrackInfoCallback
{

  final Audio302145 audio;
  final AudioItem item;


  Audio302145TrackInfoLoadedCallback(Audio302145 owner, AudioItem item)
  {
    audio = owner;
    this.item = item;
    
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    audio.removeDialog(3);
    
    audio.infoTask = null;
    audio.infoTrack = null;

    audio.trackTitle = item.title;

    // A null TrackInfo blanks artist, album and year so that values from an earlier track are not
    // shown. The pending request is cleared before dialog 2 appears.
    if ( trackinfo != null )
    {
      audio.trackArtist = trackinfo.artist;
      audio.trackAlbum = trackinfo.album;
      audio.trackYear = trackinfo.year;
    }
    else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }

    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.showingTrackInfo = true;
    audio.trackInfoScrollY = 0;
    audio.showDialog(2);
    return;
  }
}
