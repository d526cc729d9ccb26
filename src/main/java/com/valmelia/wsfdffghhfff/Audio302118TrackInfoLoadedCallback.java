/*
 * Applies one item's track info lookup to the owner's track info fields, clears the pending task
 * and item, and opens dialog 2 with its scroll position reset to 0.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302118TrackInfoLoadedCallback
	implements TrackInfoCallback
{
	Audio302118TrackInfoLoadedCallback(Audio302118 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null trackinfo blanks artist, album and year. Title and description always come from the
	 * item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.pendingTrackTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blanked whatever the result, since this lookup carries no value for it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		// showDialog(2) comes last so the dialog reads the fields already set.
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio302118 owner;
}
