package com.valmelia.wsfdffghhfff;

final class Audio302129$17 implements TrackInfoCallback {

  final  Audio302129 this$0;
  final    AudioItem       val$item;

  Audio302129$17(Audio302129 audio,
    AudioItem item)
  {
      super();
     this$0= audio;
    val$item=item;
  }

  /**
   * Dialog 3 is removed first. Artist, album and year are blanked when trackInfo is null.
   * Shoutcast is always empty, and title and description always come from the item. Fields are set
   * before showingTrackInfo and showDialog(2).
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
      this$0.removeDialog(3);
      this$0.trackInfoTask = null;
    this$0.gettingTrackItem = null;
      this$0.trackInfoTitle = val$item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum  = trackInfo.album;
      this$0.trackInfoYear   = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum  = "";
      this$0.trackInfoYear   = "";
    }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription= val$item.description;
      this$0.showingTrackInfo = true;
    this$0.trackInfoScrollY = 0;
      this$0.showDialog(2);
  }
}
