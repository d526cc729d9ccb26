/*
 * Reports a failed track-info lookup on the owning activity: managed dialog 3 is removed, then a
 * long toast shows the failure message.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302102TrackInfoErrorTask implements Runnable {
    final Audio302102 owner;

    Audio302102TrackInfoErrorTask(Audio302102 owner) {
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
