/*
 * Removes the owner's dialog 3, then shows a long toast with the unable_to_get_track_info text.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302113TrackInfoErrorTask implements Runnable {
	final Audio302113 owner;

	Audio302113TrackInfoErrorTask(Audio302113 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
