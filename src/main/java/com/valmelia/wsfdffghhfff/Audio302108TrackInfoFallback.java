/*
 * Removes dialog 3 and nulls the owner's metadataTask and pendingItem. It then sets the title and
 * description from the item, blanks the looked-up fields and shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

/**
  * Displays empty or minimal track info.
  */
final class Audio302108TrackInfoFallback
  implements Runnable {

  Audio302108TrackInfoFallback(Audio302108 owner, AudioItem item) {
    activity = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.metadataTask = null;
    activity.pendingItem = null;
    activity.trackInfoScrollY = 0;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.showingTrackInfo = true;
    // The fields are set first, so the dialog callbacks run by showDialog(2) see them.
    activity.showDialog(2);
  }
  final Audio302108 activity;
  final AudioItem item;
}
