/*
 * Removes the owner's dialog 3, then builds a long toast with the unable_to_get_track_info text
 * and shows it.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302123TrackInfoErrorTask implements Runnable {

	final Audio302123 owner;

	Audio302123TrackInfoErrorTask(Audio302123 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
    	owner.removeDialog(3);
    	Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    	toast.show();
	}
}
