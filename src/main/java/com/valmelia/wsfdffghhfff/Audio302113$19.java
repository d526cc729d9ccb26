package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio302113$19 implements Runnable {
	final Audio302113 audio;

	Audio302113$19(Audio302113 this$0) {
		this.audio = this$0;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
