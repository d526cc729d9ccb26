/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302097TrackInfoErrorTask implements Runnable {
	
	Audio302097TrackInfoErrorTask(Audio302097 owner) {
		super();
		this.outer = owner;
	}
	
	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio302097 outer;
}
