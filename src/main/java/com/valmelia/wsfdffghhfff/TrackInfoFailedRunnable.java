package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

/**
 * Run when track info can't be fetched: closes dialog 3 and shows a long toast.
 */
final class TrackInfoFailedRunnable implements Runnable {
	final Audio302130 audio;
	
	TrackInfoFailedRunnable(Audio302130 owner) {
		this.audio = owner;
	}

	@Override
	public final void run() {
		// Close the progress dialog shown while getting the track info.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
