/*
 * Routes one item's metadata download back to its owner. A result goes to showTrackInfo together
 * with the captured item, and an error can only change the owner's lastBadHtml.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302118TrackDownloadListener
	implements MetadataFetchTask.DownloadListener
{

	Audio302118TrackDownloadListener(Audio302118 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult)
	{
		owner.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the URL
		if(code == -3 || code == -1)
			owner.lastBadHtml = url;
	}

	final AudioItem item;
	final Audio302118 owner;
}
