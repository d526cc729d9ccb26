package com.valmelia.wsfdffghhfff;

/**
 * Shows dialog 2 for one item, replacing dialog 3.
 */
final class Audio302123$17 implements TrackInfoListener {

	final Audio302123 owner;
	final AudioItem item;
	
	Audio302123$17(Audio302123 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo ti) {
    	owner.removeDialog(3);
    	owner.clearTrackInfo();
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if(ti != null) {
        	owner.trackInfoTitle = item.title;
        	owner.trackInfoArtist = ti.artist;
        	owner.trackInfoAlbum = ti.album;
        	owner.trackInfoYear = ti.year;
        	owner.trackInfoShoutcast = "";
        	owner.trackInfoDescription = item.description;
        } else {
        	owner.trackInfoTitle = item.title;
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        	owner.trackInfoShoutcast = "";
        	owner.trackInfoDescription = item.description;
        }

        // All fields are assigned before they are populated and the dialog is shown.
        owner.populateTrackInfoFields();
    	owner.showingTrackInfo = true;
    	owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
