package com.valmelia.wsfdffghhfff;

/**
 * Passes a track download's status messages and result to owner for this item.
 */
final class Audio302107TrackDownloadListener implements MetadataFetchTask.DownloadListener {

	Audio302107TrackDownloadListener(Audio302107 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio302107 owner;

	private final AudioItem item;

	@Override
	public final void onError(String url, int code) {
		// Only the URLs of codes -3 and -1 are kept
		switch (code) {
		// Each kept URL overwrites the previous lastErrorHtml.
		case -3:
		case -1:
			owner.lastErrorHtml = url;
			break;
		}

	}

	@Override
	public final void onResult(final DownloadResult result) {

		owner.showTrackInfo(item, result);
	}
}
