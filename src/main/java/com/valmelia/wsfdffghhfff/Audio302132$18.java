package com.valmelia.wsfdffghhfff;

/**
 * Fallback that shows only the clicked track's title and description, with every other field
 * blank.
 */
final class Audio302132$18 implements Runnable
{
    final /* synthetic */ Audio302132 this$0;
    final /* synthetic */ AudioItem val$clickedTrack;
    
	Audio302132$18(final Audio302132 this$0,
			final AudioItem val$clickedTrack)
	{
		super();
		this.val$clickedTrack = val$clickedTrack;
		this.this$0 = this$0;
	}


	@Override
	public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingTrack = null;
        // Runs before showingTrackInfo is set true, unlike in $17.
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$clickedTrack.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$clickedTrack.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
