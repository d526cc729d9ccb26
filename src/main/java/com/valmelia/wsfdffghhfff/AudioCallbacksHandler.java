package com.valmelia.wsfdffghhfff;

/**
 * Passes a stream's status lookup to its screen.
 */
final class AudioCallbacksHandler implements MetadataFetchTask.DownloadListener {

	/**
	 * Initialize with owner access and the related track.
	 */
	AudioCallbacksHandler(Audio302060 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	/** Owner access point. */
	private final Audio302060 owner;

	/** Related track. */
	private final AudioItem item;

	@Override
	/** Shows the track info with the looked-up status. */
	public final void onResult(DownloadResult meta_data) {
		// The stored item tells the owner which track the metadata belongs to.
		owner.showTrackInfo(this.item, meta_data);
	}

	@Override
	/** Records the URL for error codes -3 and -1.*/
	public final void onError(final String url, final int code) {
		// Any other error code is ignored and leaves the owner's last failed URL unchanged.
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastBadHtml = url;
	}
}
