package com.mivorio.dev455392.app1026522;

final class Audio587612$16 implements AudioCallbacks.ItemListener
{

	Audio587612$16(Audio587612 audio587612, AudioItem audioitem)
	{
		audio = audio587612;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(AudioTrackInfo audiotrackinfo)
	{
		Audio587612.access$3300(audio, item, audiotrackinfo);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only status codes -3 and -1 store the message as lastErrorMessage; all other codes are
		// ignored.
		if (i == -3 || i == -1)
			audio.lastErrorMessage = s;
	}

	final Audio587612 audio;

	final AudioItem item;
}
