package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

/**
 * Displays a message on the UI thread when an error is detected during a track info scan.
 */
final class Audio302060TrackInfoErrorTask implements Runnable {

	/**
	 * Initialize with owner access.
	 */
	Audio302060TrackInfoErrorTask(Audio302060 owner){
		this.owner = owner;
	}
	
	/** Owner access point. */
	private final Audio302060 owner;

	@Override
	/**
	 * Dismisses the progress dialog and shows an error message.
	 */
	public final void run() {
		// The progress dialog is removed first so it does not stay open after the scan has ended.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
