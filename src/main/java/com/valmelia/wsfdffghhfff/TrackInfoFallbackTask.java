package com.valmelia.wsfdffghhfff;

/**
 * Used when no metadata is available: opens dialog 2 showing only the item's title and
 * description, with the other fields empty.
 */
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
        Audio302035.clearTrackInfo(owner);
        Audio302035.refreshTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio302035.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
