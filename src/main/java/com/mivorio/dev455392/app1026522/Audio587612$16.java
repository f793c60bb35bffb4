package com.mivorio.dev455392.app1026522;

final class Audio587612$16 implements PlaylistItemLoader.ItemListener
{

	Audio587612$16(Audio587657 audio587612, AudioItem audioitem)
	{
		audio = audio587612;
		item = audioitem;
	}

	@Override
	public final void onItemLoaded(AudioTrackInfo audiotrackinfo)
	{
		Audio587657.access$3300(audio, item, audiotrackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only status codes -3 and -1 store the message as lastBadHtml; all other codes are
		// ignored.
		if (i == -3 || i == -1)
			audio.lastBadHtml = s;
	}

	final Audio587657 audio;

	final AudioItem item;
}
