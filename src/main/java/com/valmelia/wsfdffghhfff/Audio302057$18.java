package com.valmelia.wsfdffghhfff;

final class Audio302057$18 implements Runnable {
    final Audio302057 outer;
    final AudioItem item;

    Audio302057$18(Audio302057 paramaudio, AudioItem paramaudioitem)
    {
      this.outer = paramaudio;
      this.item = paramaudioitem;
    }

    @Override
    public final void run()
    {
      this.outer.removeDialog(3);
      Audio302057.clearTrackInfo(this.outer);
      // Unlike the track-info listener, this refreshes the panel before the fields are filled and
      // before showingTrackInfo is set.
      Audio302057.refreshTrackInfoPanel(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio302057.updateTrackInfoViews(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
    }
  }
