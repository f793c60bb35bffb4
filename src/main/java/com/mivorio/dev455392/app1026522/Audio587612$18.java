package com.mivorio.dev455392.app1026522;

final class Audio587612$18 implements Runnable
{

	@Override
	public final void run()
	{
		// Fills the title and description from the item and blanks the other fields. Unlike $17,
		// access$5500 runs before the fields are set.
		audio.removeDialog(3);
		Audio587657.access$5300(audio);
		Audio587657.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio587657.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio587612$18(Audio587657 audio587612, AudioItem audioitem)
	{
		audio = audio587612;
		item = audioitem;
	}

	final Audio587657 audio;

	final AudioItem item;
}
