package com.valmelia.wsfdffghhfff;

final class Audio302120$18 implements Runnable {
	final Audio302120 this$0;
	final AudioItem val$item;

	Audio302120$18(Audio302120 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// This sets the same fields as the null-info case in Audio302120$17.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
