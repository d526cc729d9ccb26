package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302120$19 implements Runnable {
	final Audio302120 this$0;

	Audio302120$19(Audio302120 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG. Track info fields are left unchanged here.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
