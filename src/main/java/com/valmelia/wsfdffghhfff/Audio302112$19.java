package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302112$19 implements Runnable {
	Audio302112$19(final Audio302112 service) {
		this.this$0 = service;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG, so the longer duration is used.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audio302112 this$0;
}
