package com.valmelia.wsfdffghhfff;

/**
 * Fills the track info from the callback. Without info, artist, album and year are blank, while
 * title and description always come from the clicked track.
 */
final class Audio302132$17 implements TrackInfoCallback {
  final /* synthetic */ Audio302132 this$0;
  final /* synthetic */ AudioItem val$clickedTrack;
  
  Audio302132$17(Audio302132 this$0, AudioItem val$clickedTrack) {
    super();
    this.val$clickedTrack = val$clickedTrack;
    this.this$0 = this$0;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingTrack = null;
      this.this$0.trackInfoTitle = this.val$clickedTrack.title;
      if (trackInfo != null) {
        this.this$0.trackInfoArtist = trackInfo.artist;
        this.this$0.trackInfoAlbum = trackInfo.album;
        this.this$0.trackInfoYear = trackInfo.year;
      } else {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$clickedTrack.description;
        this.this$0.showingTrackInfo = true;
        // The scroll is reset after showingTrackInfo is true, unlike in $18.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
  }
}
