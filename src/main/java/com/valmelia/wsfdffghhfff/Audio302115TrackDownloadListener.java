package com.valmelia.wsfdffghhfff;

/**
 * Passes results on for display. On error it only records the URL, and only for two result codes.
 */
final class Audio302115TrackDownloadListener implements MetadataFetchTask.DownloadListener
{
   final Audio302115 audio;
   final AudioItem item;

   Audio302115TrackDownloadListener(Audio302115 a, AudioItem ai) {
      audio = a;
      item = ai;
   }
   @Override
   public final void onResult(DownloadResult result)
   {
      audio.showTrackInfo(item, result);
   }
   @Override
   public final void onError(String latest, int resultCode)
   {
      // Any other result code is ignored and leaves lastBadHtml unchanged.
      if (resultCode == -3
            || resultCode == -1)
      {
         // Keep the URL for these two result codes
         audio.lastBadHtml = latest;
      }
   }
}
