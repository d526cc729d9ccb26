/*
 * A callback that finishes a track info lookup for one item. It removes dialog 3 and clears
 * infoTask and trackInfoItem. It fills artist, album and year from the result, or with empty
 * strings when the result is null, then resets the scroll and shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302120TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio302120 owner;
	final AudioItem item;

	Audio302120TrackInfoLoadedCallback(Audio302120 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
