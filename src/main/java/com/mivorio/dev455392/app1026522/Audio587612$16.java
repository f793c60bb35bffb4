package com.mivorio.dev455392.app1026522;

final class Audio587612$16 implements PlaylistItemLoader.ItemListener
{

	Audio587612$16(Audio587657 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(AudioTrackInfo trackInfo)
	{
		Audio587657.deliverTrackInfo(audio, item, trackInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only status codes -3 and -1 store the message as lastBadHtml; all other codes are
		// ignored.
		if (code == -3 || code == -1)
			audio.lastBadHtml = html;
	}

	final Audio587657 audio;

	final AudioItem item;
}
