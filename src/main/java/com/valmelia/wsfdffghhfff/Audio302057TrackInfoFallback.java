/*
 * Runnable that shows dialog 2 using only the item's own title and description. It first removes
 * dialog 3, forgets the running task and pending item, and sets artist, album, year and shoutcast
 * to empty strings.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302057TrackInfoFallback implements Runnable {
    final Audio302057 outer;
    final AudioItem item;

    Audio302057TrackInfoFallback(Audio302057 owner, AudioItem item)
    {
      this.outer = owner;
      this.item = item;
    }

    @Override
    public final void run()
    {
      this.outer.removeDialog(3);
      // Both are cleared before showDialog(2), so no load is recorded as still running once the
      // dialog is up.
      this.outer.metadataTask = null;
      this.outer.pendingTrackItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
    }
  }
