package com.valmelia.wsfdffghhfff;

final class Audio302094$17
	implements TrackInfoCallback
{

	final Audio302094 audio;
	final AudioItem item;

	Audio302094$17(Audio302094 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.resetTrackDetails();
		audio.selectedTitle = item.title;
		// A null trackinfo blanks the fields so values from an earlier selection are not shown.
		if(trackinfo != null)
		{
			audio.selectedArtist = trackinfo.artist;
			audio.selectedAlbum = trackinfo.album;
			audio.selectedGenre = trackinfo.genre;
		} else
		{
			audio.selectedArtist = "";
			audio.selectedAlbum = "";
			audio.selectedGenre = "";
		}
		audio.selectedComment = "";
		audio.selectedFile = item.file;
		// This runs after all selected fields are set, and trackSelected is set before
		// refreshViews so the views reflect the selection.
		audio.applyTrackDetails();
		audio.trackSelected = true;
		audio.refreshViews();
		audio.showDialog(2);
	}
}
