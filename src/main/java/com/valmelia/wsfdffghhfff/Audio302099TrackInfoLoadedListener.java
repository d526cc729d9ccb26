/*
 * Receives fetched TrackInfo for one playlist item and copies it, with the item's title and
 * description, into the activity's track-info fields. It first removes dialog 3 and clears the
 * pending task and item, so no fetch stays outstanding. It resets scrolling to 0, blanks shoutcast
 * on this path, and then calls showDialog(2).
 */
package com.valmelia.wsfdffghhfff;

/**
 * Fills the track-info fields before showDialog(2). A null trackInfo
 * leaves artist, album and year as empty strings.
 */
final class Audio302099TrackInfoLoadedListener implements TrackInfoCallback {
	private final Audio302099 activity;
	private final AudioItem playlistItem;

	Audio302099TrackInfoLoadedListener(Audio302099 owner, AudioItem item) {
		this.activity = owner;
		this.playlistItem = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = playlistItem.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = playlistItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
