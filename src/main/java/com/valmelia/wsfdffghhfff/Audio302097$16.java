package com.valmelia.wsfdffghhfff;

final class Audio302097$16 implements com.valmelia.wsfdffghhfff.Audio302094_Sync.DownloadListener {

	/*
	 * @see com.valmelia.wsfdffghhfff.Audio302094_Sync.DownloadListener#onResult(DownloadResult)
	 */
	@Override
	public final void onResult(com.valmelia.wsfdffghhfff.DownloadResult result) {
		Audio302097.access$3100(outer, item, result);
	}
	
	/*
	 * Keeps the message only for the error codes -3 and -1.
	 */
	@Override
	public final void onError(String message, int code) {
		// Any other code leaves downloadErrorMessage unchanged, so an earlier message from -3 or
		// -1 stays in place.
		switch (code) {
		    case -3:
		    case -1:
		    	outer.downloadErrorMessage = message;
			default:
		}
	}
	
	Audio302097$16(Audio302097 arg1, AudioItem arg2) {
		super();
		this.outer = arg1;
		item = arg2;
	}
	
	final Audio302097 outer;
	final AudioItem item;
}
