package com.mivorio.dev455392.app1026522;

/**
 * Closes dialog 3, fills the track-info fields from the lookup result, then opens dialog 2.
 */
final class Audio587657TrackInfoCallback implements TrackInfoCallback {
	final Audio587657 outer;
	final AudioItem item;

	Audio587657TrackInfoCallback(Audio587657 audio587657, AudioItem item2) {
		outer = audio587657;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio587657.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// Blank values for a null result keep the previous track's artist, album and year from
		// showing.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio587657.access$5100(outer);
		// Set before showDialog(2).
		outer.showingTrackInfo = true;
		Audio587657.access$5500(outer);
		outer.showDialog(2);
	}

}
