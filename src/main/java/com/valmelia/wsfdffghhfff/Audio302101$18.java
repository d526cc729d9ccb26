package com.valmelia.wsfdffghhfff;

final class Audio302101$18 implements Runnable {
	final Audio302101 audio;
	final AudioItem item;

	Audio302101$18(Audio302101 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio302101.resetTrackInfo(audio);
		// This shows only the item's own title and description, with the other fields blank.
		// showTrackInfoDialog runs here before the fields are filled.
		Audio302101.showTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio302101.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
