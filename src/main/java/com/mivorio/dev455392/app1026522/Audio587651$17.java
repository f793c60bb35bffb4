package com.mivorio.dev455392.app1026522;

final class Audio587651$17 implements TrackInfoCallback {
	final Audio587657 outer;
	final AudioItem audioItem;

	Audio587651$17(Audio587657 p_outer, AudioItem p_audioItem) {
		this.outer = p_outer;
		this.audioItem = p_audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio587657.access$5300(this.outer);
		outer.trackInfoTitle = audioItem.title;
		// Without info, the fields get empty strings rather than null, so the previous track's
		// values do not linger.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Audio587657.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio587657.access$5500(outer);
		outer.showDialog(2);
	}
}
