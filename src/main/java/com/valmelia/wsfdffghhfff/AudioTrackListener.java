package com.valmelia.wsfdffghhfff;

/**
 * Passes download results for one item back to Audio302098.
 */
final class AudioTrackListener implements MetadataFetchTask.DownloadListener
{
   final Audio302098 outer;
   final AudioItem item;
   
   AudioTrackListener(Audio302098 owner, AudioItem item)
   {
      this.outer = owner;
      this.item = item;
   }
   
   @Override
   public final void onResult(DownloadResult download)
   {
      outer.showTrackInfo(item, download);
   }
   
   @Override
   public final void onError(String url, int code)
   {
      // Only error codes -3 and -1 keep the URL, in lastBadHtml. Other errors are dropped.
      if ((code == -3) || (code == -1))
         outer.lastBadHtml = url;
   }
}
