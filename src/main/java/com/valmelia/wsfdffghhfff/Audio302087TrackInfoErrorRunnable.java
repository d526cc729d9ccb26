/*
 * Removes dialog 3 from the owning Audio302087 and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302087TrackInfoErrorRunnable implements Runnable {
	final Audio302087 owner;
	
	Audio302087TrackInfoErrorRunnable(Audio302087 activity) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
