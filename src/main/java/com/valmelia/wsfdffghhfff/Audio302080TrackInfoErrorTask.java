/*
 * When run, removes the owner's dialog 3 and shows a long toast saying track info could not be
 * loaded.
 */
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
        // The owner serves as the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
