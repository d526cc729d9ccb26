package com.valmelia.wsfdffghhfff;

/**
 * Fills the owner's track info from info and shows dialog 2. A null info leaves artist, album and
 * year empty, and title and description always come from the item.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio302126 owner;
    final AudioItem item;
    
    TrackInfoLoadCallback(Audio302126 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (null != info) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;

        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whether or not info was found.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields are set and the views are updated.
        owner.prepareTrackInfo();        
        owner.showDialog(2);
    }
}
