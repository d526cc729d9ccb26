package com.valmelia.wsfdffghhfff;

/**
 * Passes a finished download for item to Audio302105.showTrackInfo. Failed downloads only record
 * the request URL for those codes.
 */
final class Audio302105TrackDownloadListener
	implements MetadataFetchTask.DownloadListener
{
	
	Audio302105TrackDownloadListener(Audio302105 audio302105, AudioItem audioItem)
	{
		audio = audio302105;
		item = audioItem;
	}

    @Override
    public final void onResult(DownloadResult downloadResult)
    	{ audio.showTrackInfo(item, downloadResult); }

    @Override
    public final void onError(String requestUrl, int failureType)
    {
    	// only failure types -3 and -1 are remembered
    	if ((failureType==-3)
    		||(failureType==-1))
    	{ audio.lastBadHtml = requestUrl; }
    }
	
	final Audio302105 audio;
	final AudioItem item;
}
