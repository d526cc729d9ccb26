/*
 * Moves a fetched TrackInfo and the item's title and description into the activity's track info
 * fields, then replaces dialog 3 with dialog 2.
 */
package com.valmelia.wsfdffghhfff;

/**
  * A Callback implementation that shows fetched track info.
  */
final class Audio302108TrackInfoLoadedCallback
  implements TrackInfoCallback {

  Audio302108TrackInfoLoadedCallback(Audio302108 owner, AudioItem item) {
    activity = owner;
    this.item = item;
  }
  
  /**
    * Called with the fetched track info, or null if there is none.
    */
  @Override
  public final void onTrackInfo(TrackInfo theInfo) { 
    activity.removeDialog(3);
    // metadataTask and pendingItem are cleared on every call, before the fields are filled.
    activity.metadataTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // Null info leaves artist, album and year as empty strings, and shoutcast is blanked in both
    // cases.
    if (theInfo != null) {
      activity.trackInfoArtist = theInfo.artist;
      activity.trackInfoAlbum = theInfo.album;
      activity.trackInfoYear = theInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.showingTrackInfo = true;
    activity.trackInfoScrollY = 0;
    activity.showDialog(2);
  }
  final Audio302108 activity;
  final AudioItem item;
}
