package com.valmelia.wsfdffghhfff;

final class Audio302145TrackInfoLoadedCallback implements TrackInfoCallback
{

  final Audio302145 owner;
  final AudioItem item;


  Audio302145TrackInfoLoadedCallback(Audio302145 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
    
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    
    owner.infoTask = null;
    owner.infoTrack = null;

    owner.trackTitle = item.title;

    // A null TrackInfo blanks artist, album and year so that values from an earlier track are not
    // shown. The pending request is cleared before dialog 2 appears.
    if ( trackInfo != null )
    {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }

    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.showingTrackInfo = true;
    owner.trackInfoScrollY = 0;
    owner.showDialog(2);
    return;
  }
}
