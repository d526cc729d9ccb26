package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302080TrackInfoErrorTask implements Runnable {
	final Audio302080 owner;
	
    Audio302080TrackInfoErrorTask(Audio302080 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
