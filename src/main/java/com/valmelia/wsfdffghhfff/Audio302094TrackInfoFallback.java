/*
 * Runnable that closes dialog 3, clears the owner's pending lookup task and item, and fills the
 * track-info fields from the item alone before showing dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302094TrackInfoFallback
	implements Runnable
{

	final Audio302094 owner;
	final AudioItem item;

	Audio302094TrackInfoFallback(Audio302094 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Artist, album and year are always empty on this path.
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset is reset so the previous item's position does not carry over.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
