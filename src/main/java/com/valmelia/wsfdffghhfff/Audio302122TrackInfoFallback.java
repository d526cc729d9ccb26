package com.valmelia.wsfdffghhfff;

/**
 * Fallback that shows the track dialog using only the item's own title and description.
 */
final class Audio302122TrackInfoFallback
implements Runnable
{
	final Audio302122 activity;
	final AudioItem item;

	Audio302122TrackInfoFallback(Audio302122 owner, AudioItem item) {
    	this.activity = owner;
    	this.item = item;
	}

	@Override
	public void run() {
		// Dismiss the track info progress dialog
		activity.removeDialog(3);

		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.scrollY = 0;
		activity.trackTitle = item.title;

		// No track info available; only what the playlist item contains is shown
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.showingTrackInfo = true;
		// Show the track dialog
		activity.showDialog(2);
	}
}
