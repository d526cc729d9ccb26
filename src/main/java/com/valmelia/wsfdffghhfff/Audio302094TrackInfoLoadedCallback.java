package com.valmelia.wsfdffghhfff;

final class Audio302094TrackInfoLoadedCallback
	implements TrackInfoCallback
{

	final Audio302094 audio;
	final AudioItem item;

	Audio302094TrackInfoLoadedCallback(Audio302094 owner, AudioItem item)
	{
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// A null trackinfo blanks the fields so values from an earlier selection are not shown.
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// This runs after all fields are set, so the dialog shows this item.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
