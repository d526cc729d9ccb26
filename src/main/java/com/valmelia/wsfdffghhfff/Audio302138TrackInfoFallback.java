/*
 * Shows dialog 2 for one item when no info was fetched. It clears the owner's pending task and
 * item, resets the scroll, takes title and description from the item, and blanks artist, album,
 * year and shoutcast.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302138TrackInfoFallback implements Runnable {

    final Audio302138 owner;
    final AudioItem item;


    Audio302138TrackInfoFallback(Audio302138 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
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
