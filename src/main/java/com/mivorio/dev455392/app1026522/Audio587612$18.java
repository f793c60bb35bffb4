package com.mivorio.dev455392.app1026522;

final class Audio587612$18 implements Runnable
{

	@Override
	public final void run()
	{
		// Fills the title and description from the item and blanks the other fields. Unlike $17,
		// clearPendingTrackInfoItem runs before the fields are set.
		audio.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		Audio587657.clearTrackInfoTask(audio);
		Audio587657.clearPendingTrackInfoItem(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio587657.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio587657.TRACK_INFO_DIALOG);
	}

	Audio587612$18(Audio587657 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio587657 audio;

	final AudioItem item;
}
