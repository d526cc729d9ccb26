package com.valmelia.wsfdffghhfff;

final class Audio302057$17 implements TrackInfoListener {
    final Audio302057 outer;
    final AudioItem item;

    Audio302057$17(Audio302057 paramaudio, AudioItem paramaudioitem)
    {
      this.outer = paramaudio;
      this.item = paramaudioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
      // Dialog 3 is removed before dialog 2 is shown.
      this.outer.removeDialog(3);
      // Cleared before the fields are set, so the new values are not wiped.
      Audio302057.clearTrackInfo(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      if (paramTrackInfo != null)
      {
    	  this.outer.trackInfoArtist = paramTrackInfo.artist;
    	  this.outer.trackInfoAlbum = paramTrackInfo.album;
    	  this.outer.trackInfoYear = paramTrackInfo.year;
      }
      else
      {
    	  this.outer.trackInfoArtist = "";
    	  this.outer.trackInfoAlbum = "";
    	  this.outer.trackInfoYear = "";
      }
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio302057.updateTrackInfoViews(this.outer);
      // Must be true before refreshTrackInfoPanel runs.
      this.outer.showingTrackInfo = true;
      Audio302057.refreshTrackInfoPanel(this.outer);
      this.outer.showDialog(2);
    }
  }
