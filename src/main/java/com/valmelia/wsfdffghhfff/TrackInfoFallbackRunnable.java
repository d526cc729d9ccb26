/*
 * Opens the owner's track info dialog for one AudioItem without fetched metadata: clears the
 * pending fetch, takes title and description from the item and blanks the other fields, matching
 * the null-info path of Audio302126TrackInfoLoadCallback.
 */
package com.valmelia.wsfdffghhfff;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio302126 owner;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Audio302126 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
