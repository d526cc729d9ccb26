/*
 * Runnable for the owner's side that removes dialog id 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302085TrackInfoErrorTask implements Runnable {
	final Audio302085 owner;
	
	Audio302085TrackInfoErrorTask( Audio302085 owner ) { this.owner = owner; }
		
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
