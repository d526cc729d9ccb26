/*
 * Copies a fetched TrackInfo and the item's title and description into the owner's track info
 * fields, then replaces dialog 3 with dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302105TrackInfoLoadedCallback
	implements TrackInfoCallback
{
  	Audio302105TrackInfoLoadedCallback(Audio302105 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // metadataTask and trackInfoItem are cleared before any field is set, on both the null and
        // the non-null path.
        owner.metadataTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings for artist, album and year.
        if (trackInfo!=null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked whatever trackInfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio302105 owner;
    final AudioItem item;
}
