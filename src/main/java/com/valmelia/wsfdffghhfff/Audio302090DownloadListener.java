package com.valmelia.wsfdffghhfff;

// Receives the metadata download result for one audio item
final class Audio302090DownloadListener implements MetadataFetchTask.DownloadListener
{
  Audio302090DownloadListener(Audio302090 owner, AudioItem item)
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
    // Only codes -3 and -1 keep the URL on the owner. Any other code is ignored.
    if(code == -3 || code == -1)
      owner.lastBadHtml = url;
  }

  final Audio302090 owner;

  final AudioItem item;
}
