package com.valmelia.wsfdffghhfff;

final class Audio302129$18 implements Runnable {

  final  Audio302129 this$0;
  final    AudioItem       val$item;

  Audio302129$18(Audio302129 audio,
    AudioItem item)
  {
      super();
      this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.gettingTrackItem = null;
    this$0.trackInfoScrollY = 0;
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription= val$item.description;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
  }
}
