/*
 * A callback that closes the progress dialog, fills the owner's track info fields from a TrackInfo
 * result and shows the track info dialog. Title and description always come from the item.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302089TrackInfoReadyCallback implements TrackInfoCallback {
	private final Audio302089 owner;
	private final AudioItem item;
	
	Audio302089TrackInfoReadyCallback(Audio302089 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// 3: track info progress dialog, 2: track info dialog
		this.owner.removeDialog(3);
		this.owner.trackInfoLoader = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Reset so the new dialog opens scrolled to the top.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
