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
		Audio302062.access$5100(this$0);
		Audio302062.access$5300(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audio302062.access$4900(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}

}
