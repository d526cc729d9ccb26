/*
 * A runnable for a failed track info request on the owner activity. It removes dialog 3 and then
 * shows a long toast with the error text.
 */
package com.valmelia.wsfdffghhfff;

import android.widget.Toast;

final class Audio302122TrackInfoErrorTask
implements Runnable
{
	final Audio302122 activity;
	
    Audio302122TrackInfoErrorTask(Audio302122 owner) {
    	activity = owner;
    }

    @Override
    public void run() {
        // Dismiss the track info progress dialog
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
