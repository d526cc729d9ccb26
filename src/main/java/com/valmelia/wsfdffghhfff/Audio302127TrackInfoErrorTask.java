/*
 * When run, it closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302127TrackInfoErrorTask implements Runnable {
	
	final Audio302127 owner;
	
	Audio302127TrackInfoErrorTask(Audio302127 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
