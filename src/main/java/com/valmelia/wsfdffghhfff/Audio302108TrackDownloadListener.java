package com.valmelia.wsfdffghhfff;

/**
  * A DownloadListener implementation that communicates back to the app.
  */
final class Audio302108TrackDownloadListener
  implements MetadataFetchTask.DownloadListener {

  Audio302108TrackDownloadListener(Audio302108 owner, AudioItem item) {
    activity = owner;
    this.item = item;
  }
  
  /**
    * Shows the downloaded track info.
    */
  @Override
  public final void onResult(DownloadResult theResult) { 
    activity.showTrackInfo(item, theResult);
  }

  /**
    * Encountered trouble getting or parsing the metadata.
    */
  @Override
  public final void onError(String url, int code) { 
    // Codes -1 and -3 both store the URL; all other codes leave lastErrorHtml unchanged.
    switch (code) {

      // Keep the URL for these error codes
      case -1: 
      // With no break, -1 falls through to share this store.
      case -3: activity.lastErrorHtml = url;
    }
  }
  final Audio302108 activity;
  final AudioItem item;
}
