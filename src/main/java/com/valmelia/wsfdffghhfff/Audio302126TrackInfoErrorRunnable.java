/*
 * Runs when track info cannot be fetched: removes dialog 3 and shows a long toast that the info is
 * unavailable.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302126TrackInfoErrorRunnable implements Runnable {
    final Audio302126 owner;

    Audio302126TrackInfoErrorRunnable(Audio302126 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog
        owner.removeDialog(3);
        Toast.makeText(
                owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
