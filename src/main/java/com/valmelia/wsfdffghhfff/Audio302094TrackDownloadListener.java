package com.valmelia.wsfdffghhfff;

final class Audio302094TrackDownloadListener implements MetadataFetchTask.DownloadListener
{
	
	final Audio302094 owner;
	
	final AudioItem item;
	
	Audio302094TrackDownloadListener(Audio302094 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these two codes update the URL; other codes are ignored.
		if(code == -3 || code == -1)
		{
			owner.lastBadHtml = url;
		}
	}
}
