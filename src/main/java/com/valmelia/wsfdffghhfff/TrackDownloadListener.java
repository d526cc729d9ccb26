/*
 * Passes the metadata download result for one audio item to the owner to show its track info, and
 * on an error records the URL on the owner for the codes noted below.
 */
package com.valmelia.wsfdffghhfff;

final class TrackDownloadListener
	implements
		MetadataFetchTask.DownloadListener
{
	private final AudioItem item;
	private final Audio302058 owner;

	TrackDownloadListener(Audio302058 owner, AudioItem item)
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
		// Only codes -3 and -1 keep the URL. Other codes are dropped.
		if (code == -3 || code == -1)
			owner.lastBadHtml = url;
	}
}
