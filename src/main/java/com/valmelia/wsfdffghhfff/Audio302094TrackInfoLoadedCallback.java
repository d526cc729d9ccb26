/*
 * Callback that removes dialog 3, clears trackInfoTask and pendingTrackItem, then fills the
 * owner's track-info fields, title and description from the item and artist, album and year from
 * the result, before showing dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302094TrackInfoLoadedCallback
	implements TrackInfoCallback
{

	final Audio302094 owner;
	final AudioItem item;

	Audio302094TrackInfoLoadedCallback(Audio302094 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// When trackInfo is null these three are blanked instead, so values from an earlier track
		// never show.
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// This runs after all fields are set, so the dialog shows this item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
