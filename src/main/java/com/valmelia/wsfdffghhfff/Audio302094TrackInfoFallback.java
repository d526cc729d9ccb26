package com.valmelia.wsfdffghhfff;

final class Audio302094TrackInfoFallback
	implements Runnable
{

	final Audio302094 audio;
	final AudioItem item;

	Audio302094TrackInfoFallback(Audio302094 owner, AudioItem item )
	{
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Artist, album and year are always empty on this path.
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
