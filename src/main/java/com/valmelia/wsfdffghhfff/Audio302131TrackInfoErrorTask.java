/*
 * Dismisses the owner's dialog 3, then shows a long toast with the unable_to_get_track_info
 * string; it changes no other state.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302131TrackInfoErrorTask implements java.lang.Runnable {

	final Audio302131 owner;
	
	Audio302131TrackInfoErrorTask(Audio302131 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, com.valmelia.wsfdffghhfff.R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}

}
