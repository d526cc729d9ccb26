/*
 * Removes the owner's dialog with id 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302136TrackInfoErrorRunnable implements Runnable {
	
	final Audio302136 owner;
	
	Audio302136TrackInfoErrorRunnable(Audio302136 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
