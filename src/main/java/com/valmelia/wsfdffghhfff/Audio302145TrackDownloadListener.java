package com.valmelia.wsfdffghhfff;

final class Audio302145TrackDownloadListener implements MetadataFetchTask.DownloadListener
{

  final Audio302145 owner;
  final AudioItem item;


  Audio302145TrackDownloadListener(Audio302145 owner, AudioItem item)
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

    // Only codes -3 and -1 keep the URL in lastBadHtml. Any other error code is dropped
    // silently.
    if (code == -3 || code == -1)    
    {
      owner.lastBadHtml = url;
    }
    return;
  }
}
