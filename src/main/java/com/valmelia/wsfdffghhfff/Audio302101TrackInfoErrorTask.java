/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302101TrackInfoErrorTask implements Runnable {
	final Audio302101 owner;

	Audio302101TrackInfoErrorTask(Audio302101 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
