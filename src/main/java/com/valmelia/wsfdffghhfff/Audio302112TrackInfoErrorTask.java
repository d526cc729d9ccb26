package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302112TrackInfoErrorTask implements Runnable {
	Audio302112TrackInfoErrorTask(final Audio302112 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG, so the longer duration is used.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audio302112 owner;
}
