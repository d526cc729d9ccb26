package com.valmelia.wsfdffghhfff;

final class Audio302145TrackDownloadListener implements MetadataFetchTask.DownloadListener
{

  final Audio302145 audio;
  final AudioItem item;


  Audio302145TrackDownloadListener(Audio302145 audiotuner, AudioItem audioitem)
  {
    audio = audiotuner;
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

    // Only codes -3 and -1 keep the message in lastBadHtml. Any other error code is dropped
    // silently.
    if (i == -3 || i == -1)    
    {
      audio.lastBadHtml = s;
    }
    return;
  }
}
