/*
 * A Runnable that closes the track info progress dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302089TrackInfoErrorRunnable implements Runnable {
	private final Audio302089 owner;
	
	Audio302089TrackInfoErrorRunnable(Audio302089 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// 3: track info progress dialog
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
