/*
 * Runnable that opens dialog 2 for clickedTrack without downloaded details: title and description
 * come from the track, and artist, album, year and shoutcast are set to empty strings.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302132TrackInfoFallback implements Runnable
{
    final Audio302132 owner;
    final AudioItem clickedTrack;
    
	Audio302132TrackInfoFallback(final Audio302132 owner,
			final AudioItem item)
	{
		super();
		this.clickedTrack = item;
		this.owner = owner;
	}


	@Override
	public final void run()
    {
        owner.removeDialog(3);
        // pendingTask and pendingTrack are both cleared before the dialog opens, so neither still
        // refers to this request.
        owner.pendingTask = null;
        owner.pendingTrack = null;
        // Runs before showingTrackInfo is set true, unlike in Audio302132TrackInfoLoadedCallback.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = clickedTrack.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = clickedTrack.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
