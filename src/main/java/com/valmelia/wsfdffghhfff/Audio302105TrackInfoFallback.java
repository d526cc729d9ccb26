/*
 * Clears the owner's metadataTask and trackInfoItem, sets the track-info fields from the item with
 * artist, album, year and shoutcast blank, then replaces dialog 3 with dialog 2.
 */
package com.valmelia.wsfdffghhfff;

// shows the track info dialog with only the item's own title and description
final class Audio302105TrackInfoFallback
	implements Runnable
{
	
		Audio302105TrackInfoFallback(Audio302105 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
    	

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			owner.metadataTask = null;
			owner.trackInfoItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// The scroll offset restarts at 0.
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
		   	owner.showDialog(2);
		}

		final Audio302105 owner;
		final AudioItem item;
}
