package com.valmelia.wsfdffghhfff;

/**
 * Passes a track download's status messages and result to owner for this item.
 */
final class TrackDownloadListener implements HttpTask.DownloadListener {

	TrackDownloadListener(Audio302107 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio302107 owner;

	private final AudioItem item;

	@Override
	public final void onStatus(String message, int type) {
		// Only the messages of status -3 and -1 are kept
		switch (type) {
		// Each kept message overwrites the previous lastErrorHtml.
		case -3:
		case -1:
			owner.lastErrorHtml = message;
			break;
		}

	}

	@Override
	public final void onDownloaded(final DownloadResult result) {

		owner.showTrackInfo(item, result);
	}
}
