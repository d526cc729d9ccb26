/*
 * Removes the activity's dialog 3, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	
	final Audio302124 activity;
	TrackInfoFailureRunnable(Audio302124 owner) {
		super();
		this.activity = owner;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
