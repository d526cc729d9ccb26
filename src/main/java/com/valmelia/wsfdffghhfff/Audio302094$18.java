package com.valmelia.wsfdffghhfff;

final class Audio302094$18
	implements Runnable
{

	final Audio302094 audio;
	final AudioItem item;

	Audio302094$18(Audio302094 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Views are refreshed right after the reset. Artist, album and genre are always empty on
		// this path.
		audio.resetTrackDetails();
		audio.refreshViews();
		audio.selectedTitle = item.title;
		audio.selectedArtist = "";
		audio.selectedAlbum = "";
		audio.selectedGenre = "";
		audio.selectedComment = "";
		audio.selectedFile = item.file;
		audio.applyTrackDetails();
		audio.trackSelected = true;
		audio.showDialog(2);
	}
}
