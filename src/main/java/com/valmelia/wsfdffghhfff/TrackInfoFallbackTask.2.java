package com.valmelia.wsfdffghhfff;

/**
 * Shows only the item's title and description, with the other fields empty. refreshTrackInfoDialog
 * runs here before the fields are filled.
 */
final class TrackInfoFallbackTask implements Runnable {

	TrackInfoFallbackTask(final Audio302107 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio302107 owner;

	private final AudioItem item;

	@Override
	public final void run() {

		owner.removeDialog(3);

		owner.resetTrackInfo();
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
