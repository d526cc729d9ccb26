package com.valmelia.wsfdffghhfff;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	
	final Audio302136 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio302136 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// All info fields are set before showDialog(2), so the dialog reads the new values. A null
		// trackInfo gives blank lines rather than stale ones.
		owner.removeDialog(3);
		owner.dismissLoading();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoLine1 = trackInfo.line1;
			owner.infoLine2 = trackInfo.line2;
			owner.infoLine3 = trackInfo.line3; 
		} else {
			owner.infoLine1 = "";
			owner.infoLine2 = "";
			owner.infoLine3 = ""; 
		}
		owner.infoNote = "";
		owner.infoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.onTrackInfoReady();
		owner.showDialog(2);
	}
}
