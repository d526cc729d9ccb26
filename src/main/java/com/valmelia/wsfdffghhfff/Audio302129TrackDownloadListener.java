package com.valmelia.wsfdffghhfff;

final class Audio302129TrackDownloadListener implements MetadataFetchTask.DownloadListener {

  final  Audio302129 owner;
  final    AudioItem       item;

  Audio302129TrackDownloadListener(Audio302129 owner, AudioItem item  ) {
      this.owner        = owner;
      this.item      = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
      owner.showTrackInfo(item, result);
  }

  /**
   * Only error codes -1 and -3 keep the URL in lastBadHtml. All other errors are ignored.
   */
  @Override
  public final void onError(String url, int code) {
	    if (code == -1
	    ||  code == -3) {
        owner.lastBadHtml = url;
    }
  }
}
