package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302132$19 implements Runnable
{
    final /* synthetic */ Audio302132 this$0;
    
	Audio302132$19(final Audio302132 this$0)
	{
		super();
		this.this$0 = this$0;
	}


	@Override
	public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
