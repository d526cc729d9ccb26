package com.valmelia.wsfdffghhfff;

/**
 * Fills the track info fields from fetched TrackInfo and then shows dialog 2.
 */
final class Audio302105TrackInfoLoadedCallback
	implements TrackInfoCallback
{
  	Audio302105TrackInfoLoadedCallback(Audio302105 owner, AudioItem item)
	{
		audio = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Title and description always come from the item. Only artist, album and year depend on
        // trackInfo, and they are blank when it is null.
        if (trackInfo!=null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio302105 audio;
    final AudioItem item;
}
