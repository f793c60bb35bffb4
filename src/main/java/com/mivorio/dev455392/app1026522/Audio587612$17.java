package com.mivorio.dev455392.app1026522;

final class Audio587612$17 implements TrackInfoCallback
{

	Audio587612$17(Audio587657 audio587612, AudioItem audioitem)
	{
		audio = audio587612;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// A null trackinfo leaves artist, album and year as empty strings, never null.
		// trackInfoReady is set only after every track field is assigned.
		audio.removeDialog(3);
		Audio587657.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio587657.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio587657.access$5500(audio);
		audio.showDialog(2);
	}

	final Audio587657 audio;

	final AudioItem item;
}
