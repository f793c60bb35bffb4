package com.mivorio.dev455392.app1026522;

final class Audio587612$17 implements TrackInfoCallback
{

	Audio587612$17(Audio587657 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// A null trackInfo leaves artist, album and year as empty strings, never null.
		// showingTrackInfo is set only after every track field is assigned.
		audio.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		Audio587657.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio587657.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio587657.clearPendingTrackInfoItem(audio);
		audio.showDialog(Audio587657.TRACK_INFO_DIALOG);
	}

	final Audio587657 audio;

	final AudioItem item;
}
