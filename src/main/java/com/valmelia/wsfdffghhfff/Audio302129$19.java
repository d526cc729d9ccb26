package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302129$19 implements Runnable {

  final Audio302129 this$0;

  Audio302129$19(Audio302129 audio) {
      super();
      this$0 = audio;
  }

  @Override
  public final void run() {
      this$0.removeDialog(3);
    Toast.makeText(
      this$0,
      R.string.unable_to_get_track_info,
      1).
    show        ();
    }
}
