/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302106TrackInfoErrorTask implements Runnable {
	final Audio302106 owner;
	Audio302106TrackInfoErrorTask(Audio302106 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
