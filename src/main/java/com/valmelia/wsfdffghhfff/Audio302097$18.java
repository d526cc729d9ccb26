package com.valmelia.wsfdffghhfff;

final class Audio302097$18 implements Runnable {

	Audio302097$18(Audio302097 arg1, AudioItem arg2) {
		super();
		this.outer = arg1;
		item = arg2;
	}
	
	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Fills only the name and path. Title, artist, album and description are set to empty
		// before dialog 2 is shown.
		outer.removeDialog(3);
		Audio302097.access$5100(outer);
		Audio302097.access$5300(outer);
		outer.infoName = item.name;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoDescription = "";
		outer.infoPath = item.path;
		Audio302097.access$4900(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
	
	final Audio302097 outer;
	final AudioItem item;
}
