package com.valmelia.wsfdffghhfff;

final class Audio302120$17 implements TrackInfoCallback {
	final Audio302120 this$0;
	final AudioItem val$item;

	Audio302120$17(Audio302120 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The dialogs are removed before the fields are filled, and showDialog(2) comes last, so
		// the shown dialog reads the new values.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		// With null info, artist, album and year are blanked instead of keeping the previous
		// track's values.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
	}
}
