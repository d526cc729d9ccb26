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
		// This sets the same fields as the null-info case in Audio302120$17, but callback() runs
		// before they are filled.
		this$0.removeDialog(3);
		this$0.removeProgressDialog();
		this$0.callback();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.checkTrackFavouriteStatus();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
