package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302133$19
    implements Runnable
{
    final Audio302133 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3. Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio302133$19(Audio302133 audio302133)
    {
        this$0 = audio302133;
    }
}
