package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302140TrackInfoErrorTask implements Runnable {
	
	final Audio302140 outer;
	
	Audio302140TrackInfoErrorTask(Audio302140 owner) {
		this.outer = owner;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 first.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
