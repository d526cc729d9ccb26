/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.valmelia.wsfdffghhfff;

final class TrackInfoErrorRunnable
	implements
		Runnable
{
	private final Audio302058 owner;

	TrackInfoErrorRunnable(Audio302058 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
        android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
