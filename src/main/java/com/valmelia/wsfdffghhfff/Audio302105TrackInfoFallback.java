package com.valmelia.wsfdffghhfff;

// shows the track info dialog with only the item's own title and description
final class Audio302105TrackInfoFallback
	implements Runnable
{
	
		Audio302105TrackInfoFallback(Audio302105 owner, AudioItem item)
		{
			audio = owner;
			this.item = item;
		}
    	

		@Override
		public final void run()
		{
			audio.removeDialog(3);
			audio.metadataTask = null;
			audio.trackInfoItem = null;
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

		final Audio302105 audio;
		final AudioItem item;
}
