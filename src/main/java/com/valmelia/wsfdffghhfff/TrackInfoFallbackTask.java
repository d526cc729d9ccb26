/*
 * Shows the track-info dialog using the item alone. It removes dialog 3, clears the owner's
 * pending request fields, takes the title and description from the item, blanks artist, album,
 * year and shoutcast, resets the scroll position and shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class TrackInfoFallbackTask implements Runnable {
    final Audio302035 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio302035 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
