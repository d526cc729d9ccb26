package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302080$19 implements Runnable {
	final Audio302080 this$0;
	
    Audio302080$19(Audio302080 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
