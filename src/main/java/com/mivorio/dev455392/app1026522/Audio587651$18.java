package com.mivorio.dev455392.app1026522;

final class Audio587651$18 implements Runnable {
	final Audio587657 outer;
	final AudioItem audioItem;

	Audio587651$18(Audio587657 p_outer, AudioItem p_audioItem) {
		this.outer = p_outer;
		this.audioItem = p_audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio587657.access$5300(outer);
		Audio587657.access$5500(outer);
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Audio587657.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
