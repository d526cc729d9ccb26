/*
 * Callback that receives loaded track info for one item and passes it to the owning activity. It
 * swaps dialog 3 for dialog 2. Title and description always come from the item. Artist, album and
 * year come from the result.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302057TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio302057 outer;
    final AudioItem item;

    Audio302057TrackInfoLoadedCallback(Audio302057 owner, AudioItem item)
    {
      this.outer = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // Dialog 3 is removed before dialog 2 is shown.
      this.outer.removeDialog(3);
      // Cleared before the fields are set, so the new values are not wiped.
      this.outer.metadataTask = null;
      this.outer.pendingTrackItem = null;
      this.outer.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with the three fields set to empty strings rather
      // than null.
      if (trackInfo != null)
      {
    	  this.outer.trackInfoArtist = trackInfo.artist;
    	  this.outer.trackInfoAlbum = trackInfo.album;
    	  this.outer.trackInfoYear = trackInfo.year;
      }
      else
      {
    	  this.outer.trackInfoArtist = "";
    	  this.outer.trackInfoAlbum = "";
    	  this.outer.trackInfoYear = "";
      }
      // Shoutcast text is blank on every path through this callback, whatever the result holds.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
    }
  }
