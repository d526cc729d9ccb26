package com.valmelia.wsfdffghhfff;

final class Audio302129$16 implements AudioFetcher.AudioCallbacksListener {

  final  Audio302129 this$0;
  final    AudioItem       val$item;

  Audio302129$16(Audio302129 audio, AudioItem item  ) {
      this$0        = audio;
      val$item      = item;
  }

  @Override
  public final void onResult(AudioResult result) {
      Audio302129.access$3100(this$0, val$item, result);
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
