package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

/**
 * Shows a track info error message.
 */
final class TrackInfoErrorTask implements Runnable {

	/** Force closure to access {@link TrackInfoActivity}. */
	final TrackInfoActivity activity;

	TrackInfoErrorTask(TrackInfoActivity trackInfoActivity) {
		this.activity = trackInfoActivity;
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
