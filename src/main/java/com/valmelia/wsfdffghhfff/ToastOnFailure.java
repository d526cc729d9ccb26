/*
 * Runnable that dismisses the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class ToastOnFailure implements Runnable {
    private final Audio302103 owner;


    ToastOnFailure(Audio302103 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
