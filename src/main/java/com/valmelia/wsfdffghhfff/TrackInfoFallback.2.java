package com.valmelia.wsfdffghhfff;

/**
 * Shows the track-info dialog with only the item's title and path. All looked-up fields are blank.
 * onInfoVisible runs here before the fields are set.
 */
final class TrackInfoFallback implements Runnable {
    private final Audio302103 owner;
    private final AudioItem item;

    TrackInfoFallback(Audio302103 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelGettingTrackInfo();
        owner.onInfoVisible();
        owner.itemTitle = item.title;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoExtra = "";
        owner.itemPath = item.path;
        owner.fillTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
