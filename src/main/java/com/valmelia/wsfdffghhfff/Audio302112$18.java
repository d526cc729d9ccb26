package com.valmelia.wsfdffghhfff;

/**
 * This gives the same view as a null track-info result, using only the item's title and
 * description.
 */
final class Audio302112$18 implements Runnable {
	Audio302112$18(final Audio302112 service,
			final AudioItem a) {
		this.this$0 = service;
		this.val$a = a;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
	
	final Audio302112 this$0;
	final AudioItem val$a;
}
