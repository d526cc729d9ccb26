/*
 * Forwards a download result for one item to the owner's showTrackInfo, and on some error codes
 * stores the URL in lastBadHtml.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302105TrackDownloadListener
	implements MetadataFetchTask.DownloadListener
{
	
	Audio302105TrackDownloadListener(Audio302105 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onResult(DownloadResult downloadResult)
    	{ owner.showTrackInfo(item, downloadResult); }

    /**
     * Any other code, such as -2, leaves lastBadHtml as it was.
     */
    @Override
    public final void onError(String url, int code)
    {
    	// only failure types -3 and -1 are remembered
    	if ((code==-3)
    		||(code==-1))
    	{ owner.lastBadHtml = url; }
    }
	
	final Audio302105 owner;
	final AudioItem item;
}
