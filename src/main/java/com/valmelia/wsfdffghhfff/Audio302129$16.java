package com.valmelia.wsfdffghhfff;

final class Audio302129$16 implements MetadataFetchTask.DownloadListener {

  final  Audio302129 this$0;
  final    AudioItem       val$item;

  Audio302129$16(Audio302129 audio, AudioItem item  ) {
      this$0        = audio;
      val$item      = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
      this$0.showTrackInfo(val$item, result);
  }

  /**
   * Only error codes -1 and -3 keep the HTML in lastBadHtml. All other errors are ignored.
   */
  @Override
  public final void onError(String html, int errorCode) {
	    if (errorCode == -1
	    ||  errorCode == -3) {
        this$0.lastBadHtml = html;
    }
  }
}
