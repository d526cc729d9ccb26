/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302064TrackInfoErrorTask implements Runnable {
	final Audio302064 owner;
	
	Audio302064TrackInfoErrorTask(Audio302064 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
