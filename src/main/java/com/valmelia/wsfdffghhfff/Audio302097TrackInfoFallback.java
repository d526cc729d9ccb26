package com.valmelia.wsfdffghhfff;

final class Audio302097TrackInfoFallback implements Runnable {

	Audio302097TrackInfoFallback(Audio302097 owner, AudioItem item) {
		super();
		this.outer = owner;
		this.item = item;
	}
	
	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Fills only the title and description. Artist, album, year and the stream section are
		// set to empty before dialog 2 is shown.
		outer.removeDialog(3);
		outer.backgroundTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	final Audio302097 outer;
	final AudioItem item;
}
