package com.valmelia.wsfdffghhfff;

/**
 * Fallback when no track info is available. It shows dialog 2 with only the item's title and
 * description.
 */
final class Audio302085$18 implements Runnable {
	final Audio302085 owner;
	final AudioItem item;
	
	Audio302085$18( Audio302085 a, AudioItem ai ) { this.owner = a; this.item = ai; }
		
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio302085.access$5100(owner);
		Audio302085.access$5300(owner);
		owner.currentItemTitle = item.title;
		owner.currentItemArtist = "";
		owner.currentItemAlbum = "";
		owner.currentItemYear = "";
		owner.currentItemShoutcast = "";
		owner.currentItemDescription = item.description;
		
		Audio302085.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
