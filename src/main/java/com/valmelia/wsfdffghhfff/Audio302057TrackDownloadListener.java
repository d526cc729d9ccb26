/*
 * Passes the outcome of one metadata fetch back to its Audio302057 owner. A result goes to
 * showTrackInfo together with the item captured at construction, and an error with code -1 or -3
 * records its URL on the owner while any other code is dropped.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302057TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio302057 outer;
    final AudioItem item;

    Audio302057TrackDownloadListener(Audio302057 owner, AudioItem item)
    {
      this.outer = owner;
      this.item = item;
    }

    @Override
    public final void onError(String url, int code)
    {
      switch (code)
      {
      default:
        return;
      case -1:
      case -3:
      }
      // Only the URL from -1 or -3 replaces lastErrorHtml.
      this.outer.lastErrorHtml = url;
    }

    @Override
    public final void onResult(DownloadResult audioResult)
    {
      outer.showTrackInfo(this.item, audioResult);
    }
  }
