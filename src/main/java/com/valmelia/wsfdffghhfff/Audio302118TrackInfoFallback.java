package com.valmelia.wsfdffghhfff;

final class Audio302118TrackInfoFallback
	implements Runnable
{

	Audio302118TrackInfoFallback(Audio302118 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the item with only its title and description, the same fields as a null result in
	 * Audio302118TrackInfoLoadedCallback.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTrackTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio302118 owner;
}
