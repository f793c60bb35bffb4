package com.mivorio.dev455392.app1026522;

final class Audio587612$18 implements Runnable
{

	@Override
	public final void run()
	{
		// Fills only the title and URL from the item and blanks the other fields. Unlike $17,
		// access$5500 runs before the fields are set.
		audio.removeDialog(3);
		Audio587612.access$5300(audio);
		Audio587612.access$5500(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;
		Audio587612.access$5100(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}

	Audio587612$18(Audio587612 audio587612, AudioItem audioitem)
	{
		audio = audio587612;
		item = audioitem;
	}

	final Audio587612 audio;

	final AudioItem item;
}
