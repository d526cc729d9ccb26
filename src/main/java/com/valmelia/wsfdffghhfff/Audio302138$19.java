package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302138$19 implements Runnable {

    final Audio302138 owner;


    Audio302138$19(Audio302138 this$0) {
        owner = this$0;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
