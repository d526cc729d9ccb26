/*
 * Callback for a finished track-info request on clickedTrack: it dismisses dialog 3, clears
 * pendingTask and pendingTrack, fills the owner's track info fields and shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302132TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio302132 owner;
  final AudioItem clickedTrack;
  
  Audio302132TrackInfoLoadedCallback(Audio302132 owner, AudioItem item) {
    super();
    this.clickedTrack = item;
    this.owner = owner;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null;
    this.owner.pendingTrack = null;
      this.owner.trackInfoTitle = this.clickedTrack.title;
      // With info present, artist, album and year come from it; with null they become empty
      // strings, so a failed lookup still opens the dialog with title and description.
      if (trackInfo != null) {
        this.owner.trackInfoArtist = trackInfo.artist;
        this.owner.trackInfoAlbum = trackInfo.album;
        this.owner.trackInfoYear = trackInfo.year;
      } else {
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
      }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.clickedTrack.description;
        this.owner.showingTrackInfo = true;
        // The scroll is reset after showingTrackInfo is true, unlike in Audio302132TrackInfoFallback.
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
  }
}
