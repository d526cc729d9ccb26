/*
 * Callback for Audio302017's track-info lookup. onTrackInfo closes dialog 3, clears the loader and
 * pending item, and copies artist, album and year from the result next to the item's title and
 * description. It then opens dialog 2 at scroll position 0.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302017TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audio302017 owner;
    
    Audio302017TrackInfoLoadedCallback(Audio302017 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	owner.removeDialog(3);
    	owner.trackInfoLoader = null;
    	owner.trackInfoItem = null;
    	owner.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings for artist, album and year instead of nulls.
        if (trackInfo != null)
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
