/*
 * Fills the activity's track-info fields without any fetch. It removes dialog 3, clears the
 * pending task and item, resets the scroll offset to 0, and sets showingTrackInfo before
 * showDialog(2), so the dialog opens with only local data.
 */
package com.valmelia.wsfdffghhfff;

/**
 * Shows only the item's title and description. Artist, album, year and shoutcast are blanked.
 */
final class TrackInfoUpdateTask implements Runnable {
	private final Audio302099 activity;
	private final AudioItem playlistItem;

	TrackInfoUpdateTask(Audio302099 owner, AudioItem item) {
		this.activity = owner;
		this.playlistItem = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = playlistItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = playlistItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
