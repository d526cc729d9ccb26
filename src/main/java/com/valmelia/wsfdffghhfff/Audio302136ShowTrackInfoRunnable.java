package com.valmelia.wsfdffghhfff;

final class Audio302136ShowTrackInfoRunnable implements Runnable {
	
	final Audio302136 owner;
	final AudioItem item;
	
	Audio302136ShowTrackInfoRunnable(Audio302136 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Unlike the loaded listener, the scroll is reset here before the info fields are set.
		// The three info lines are always blank.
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
