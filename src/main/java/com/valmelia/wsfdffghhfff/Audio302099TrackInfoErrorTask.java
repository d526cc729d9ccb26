/*
 * Removes dialog 3 on the owning activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302099TrackInfoErrorTask implements Runnable {
	private final Audio302099 activity;

	Audio302099TrackInfoErrorTask(Audio302099 owner) {
		this.activity = owner;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
