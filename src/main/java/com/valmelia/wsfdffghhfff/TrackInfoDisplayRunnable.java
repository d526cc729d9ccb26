/*
 * Swaps dialog 3 for dialog 2 on the owner for one item, clearing the pending task and item,
 * filling title and description from the item, blanking artist, album, year and shoutcast, and
 * scrolling to the top.
 */
package com.valmelia.wsfdffghhfff;

final class TrackInfoDisplayRunnable
	implements
		Runnable
{
	private final AudioItem item;
	private final Audio302058 owner;

	TrackInfoDisplayRunnable(Audio302058 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
