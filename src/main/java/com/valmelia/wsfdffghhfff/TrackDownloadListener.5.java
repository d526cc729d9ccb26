package com.valmelia.wsfdffghhfff;

/**
 * Passes results on for display. On error it only records the text, and only for two result codes.
 */
final class TrackDownloadListener implements Downloader.DownloadListener
{
   final Audio302115 audio;
   final AudioItem item;

   TrackDownloadListener(Audio302115 a, AudioItem ai) {
      audio = a;
      item = ai;
   }
   @Override
   public final void onResult(DownloadResult result)
   {
      Audio302115.showTrackInfo(audio, item, result);
   }
   @Override
   public final void onError(String latest, int resultCode)
   {
      // Any other result code is ignored and leaves lastHtml unchanged.
      if (resultCode == -3
            || resultCode == -1)
      {
         // Keep the text for these two result codes
         audio.lastHtml = latest;
      }
   }
}
