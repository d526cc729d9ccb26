package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

/**
 * Shows a track info error message.
 */
final class Audio302059TrackInfoErrorTask implements Runnable {

	/** Force closure to access {@link Audio302059}. */
	final Audio302059 activity;

	Audio302059TrackInfoErrorTask(Audio302059 owner) {
		this.activity = owner;
	}
	
	@Override
	public final void run() { 
		// Dialog 3 is the wait dialog
		activity.removeDialog(3);
		// Only the wait dialog is removed; showingTrackInfo and the track fields are left
		// unchanged.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
