package com.valmelia.wsfdffghhfff;

final class Audio302097$17 implements com.valmelia.wsfdffghhfff.TrackInfoCallback {

	/*
	 * @see com.valmelia.wsfdffghhfff.TrackInfoCallback#onTrackInfo(TrackInfo)
	 */
	@Override
	public final void onTrackInfo(com.valmelia.wsfdffghhfff.TrackInfo trackInfo) {
		// Rewrites every info field so nothing from an earlier track carries over. A null
		// trackInfo leaves title, artist and album empty, and the description is always empty.
		outer.removeDialog(3);
		Audio302097.access$5100(outer);
		outer.infoName = item.name;
		if (trackInfo != null) {
			outer.infoTitle = trackInfo.title;
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
		} else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoDescription = "";
		outer.infoPath = item.path;
		Audio302097.access$4900(outer);
		outer.trackInfoShown = true;
		Audio302097.access$5300(outer);
		outer.showDialog(2);
	}
	
	Audio302097$17(Audio302097 arg1, AudioItem arg2) {
		super();
		this.outer = arg1;
		item = arg2;
	}
	
	final Audio302097 outer;
	final AudioItem item;
}
