package com.mivorio.dev455392.app1026522;

final class Audio587612$17 implements TrackInfoCallback
{

	Audio587612$17(Audio587612 audio587612, AudioItem audioitem)
	{
		audio = audio587612;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// A null trackinfo leaves artist, album and genre as empty strings, never null.
		// trackInfoReady is set only after every track field is assigned.
		audio.removeDialog(3);
		Audio587612.access$5300(audio);
		audio.trackTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackGenre = trackinfo.genre;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;
		Audio587612.access$5100(audio);
		audio.trackInfoReady = true;
		Audio587612.access$5500(audio);
		audio.showDialog(2);
	}

	final Audio587612 audio;

	final AudioItem item;
}
