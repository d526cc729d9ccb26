package com.valmelia.wsfdffghhfff;

/**
 * Fills the track info fields from fetched TrackInfo and then shows dialog 2.
 */
final class Audio302105$17
	implements TrackInfoCallback
{
  	Audio302105$17(Audio302105 audio302105, AudioItem audioItem)
	{
		audio = audio302105;
		item = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio302105.clearTrackInfo(audio);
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
        Audio302105.prepareTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        // Refreshed after the fields are set and showingTrackInfo is true.
        Audio302105.refreshTrackInfoView(audio);
        audio.showDialog(2);
    }

    final Audio302105 audio;
    final AudioItem item;
}
