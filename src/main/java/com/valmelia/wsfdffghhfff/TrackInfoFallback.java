package com.valmelia.wsfdffghhfff;

final class TrackInfoFallback implements Runnable {
	final Audio302064 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio302064 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
        // Views refresh before the fields are filled and before showingTrackInfo is set.
        Audio302064.dismissTrackInfoLoading(owner);
        Audio302064.refreshTrackInfoViews(owner);

        // Clears every field except title and description, matching a null TrackInfo.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio302064.applyTrackInfoFields(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
