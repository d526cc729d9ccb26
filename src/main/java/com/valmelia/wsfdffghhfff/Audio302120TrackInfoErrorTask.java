package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302120TrackInfoErrorTask implements Runnable {
	final Audio302120 owner;

	Audio302120TrackInfoErrorTask(Audio302120 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG. Track info fields are left unchanged here.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
