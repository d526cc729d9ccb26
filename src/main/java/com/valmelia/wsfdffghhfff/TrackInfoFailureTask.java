/*
 * Reports a failed track information request by removing dialog 3 from the owner and showing a
 * long toast.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

	TrackInfoFailureTask(Audio302107 owner) {
		this.owner = owner;
	}

	private final Audio302107 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
