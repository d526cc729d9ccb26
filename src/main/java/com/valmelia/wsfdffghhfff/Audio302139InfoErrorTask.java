/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302139InfoErrorTask implements Runnable {
    final Audio302139 owner;

    Audio302139InfoErrorTask(Audio302139 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
