package com.valmelia.wsfdffghhfff;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio302136 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio302136 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Unlike the loaded listener, onTrackInfoReady runs here before the info fields are set.
		// The three info lines are always blank.
		owner.removeDialog(3);
		owner.dismissLoading();
		owner.onTrackInfoReady();
		owner.infoTitle = item.title;
		owner.infoLine1 = "";
		owner.infoLine2 = "";
		owner.infoLine3 = ""; 
		owner.infoNote = "";
		owner.infoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
