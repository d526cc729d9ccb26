package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302062$19 implements Runnable {

	final Audio302062 this$0;
	
	Audio302062$19(Audio302062 audio302062) {
		this$0 = audio302062;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
