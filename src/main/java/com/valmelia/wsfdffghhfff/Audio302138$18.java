package com.valmelia.wsfdffghhfff;

final class Audio302138$18 implements Runnable {

    final Audio302138 owner;
    final AudioItem item;


    Audio302138$18(Audio302138 this$0, AudioItem aitem) {
        owner = this$0;
        item = aitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
