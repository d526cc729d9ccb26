/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio302035 owner;

    TrackInfoErrorTask(Audio302035 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
