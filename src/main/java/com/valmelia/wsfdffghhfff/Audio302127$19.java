package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast with unable_to_get_track_info.
 */
final class Audio302127$19 implements Runnable {
	
	final Audio302127 this$0;
	
	Audio302127$19(Audio302127 audio302127) {
		this$0 = audio302127;
	}

	@Override
	public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
