/*
 * On a failed track-info lookup, this removes the owner's managed dialog 3 and shows a long toast
 * with the failure message.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302112TrackInfoErrorTask implements Runnable {
	Audio302112TrackInfoErrorTask(final Audio302112 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio302112 owner;
}
