package com.valmelia.wsfdffghhfff;

final class AudioDownloadListener implements MetadataFetchTask.DownloadListener {
	
	final Audio302136 owner;
	final AudioItem item;
	
	AudioDownloadListener(Audio302136 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String trackId, int errorCode) {
		// Only error codes -3 and -1 record the failed track id; every other code is ignored.
		switch (errorCode) {
		case -3 :
		case -1 :
			owner.lastBad7Html = trackId;
			return;
		}
	}
}
