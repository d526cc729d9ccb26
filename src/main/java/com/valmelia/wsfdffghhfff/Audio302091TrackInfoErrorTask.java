/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast saying track info could
 * not be fetched.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302091TrackInfoErrorTask implements Runnable {
	final Audio302091 owner;
	Audio302091TrackInfoErrorTask(Audio302091 owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
