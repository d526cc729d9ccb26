/*
 * Runnable that opens Audio302017's dialog 2 with only the item's title and description. It closes
 * dialog 3, clears the loader and pending item, blanks the other fields and scrolls to the top.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302017TrackInfoFallback implements Runnable
{
    final AudioItem item;
    final Audio302017 owner;
    
    Audio302017TrackInfoFallback(Audio302017 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
    	owner.removeDialog(3);
    	owner.trackInfoLoader = null;
    	owner.trackInfoItem = null;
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
}
