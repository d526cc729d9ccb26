/*
 * Runnable that closes Audio302056's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302056TrackInfoErrorTask implements Runnable {
    final Audio302056 outer;

    Audio302056TrackInfoErrorTask(Audio302056 owner) {
        this.outer = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
