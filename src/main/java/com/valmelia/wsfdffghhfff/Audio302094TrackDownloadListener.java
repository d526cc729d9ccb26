package com.valmelia.wsfdffghhfff;

final class Audio302094TrackDownloadListener implements MetadataFetchTask.DownloadListener
{
	
	final Audio302094 audio;
	
	final AudioItem item;
	
	Audio302094TrackDownloadListener(Audio302094 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only these two codes update the message; other codes are ignored.
		if(i == -3 || i == -1)
		{
			audio.lastBadHtml = s;
		}
	}
}
