package com.valmelia.wsfdffghhfff;

final class Audio302062$18 implements Runnable {

	final Audio302062 this$0;
	final AudioItem item;
	
	Audio302062$18(Audio302062 audio302062, final AudioItem item) {
		this$0 = audio302062;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the info fields the same way as a null-track-info result, using only the item's
		// title and description.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
