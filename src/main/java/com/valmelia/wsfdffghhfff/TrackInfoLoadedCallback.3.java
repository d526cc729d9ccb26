package com.valmelia.wsfdffghhfff;

final class TrackInfoLoadedCallback implements
        TrackInfoCallback {
    private final AudioItem item;
    private final Audio302103 owner;

    TrackInfoLoadedCallback(Audio302103 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The dialog is dismissed and the pending lookup cancelled before the fields are filled. All
     * fields are set before fillTrackInfo runs.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelGettingTrackInfo();
        owner.itemTitle = item.title;
        if (trackInfo != null) {
            owner.infoTitle = trackInfo.title;
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
        } else {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoExtra = "";
        owner.itemPath = item.path;
        owner.fillTrackInfo();
        owner.showingTrackInfo = true;
        owner.onInfoVisible();
        owner.showDialog(2);
    }
}
