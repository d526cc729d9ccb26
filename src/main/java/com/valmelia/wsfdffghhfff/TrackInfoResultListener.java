package com.valmelia.wsfdffghhfff;

/**
 * On failure, the URL is stored on the activity only for the two result codes tested below. Other
 * failures are dropped.
 */
final class TrackInfoResultListener implements MetadataFetchTask.DownloadListener {
	private final Audio302099 activity;
	private final AudioItem playlistItem;

	TrackInfoResultListener(Audio302099 owner, AudioItem item) {
		this.activity = owner;
		this.playlistItem = item;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		activity.showTrackInfo(playlistItem, result);
	}

	@Override
	public final void onError(final String url, final int code) {
		// The URL is kept only for result codes -3 and -1.
		if (code != -3 && code != -1) {
			return;
		}
		activity.lastBadHtml = url;
	}
}
