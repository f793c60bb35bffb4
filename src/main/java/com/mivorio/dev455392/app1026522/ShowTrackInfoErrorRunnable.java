package com.mivorio.dev455392.app1026522;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable{
	final Audio587657 audio;

	ShowTrackInfoErrorRunnable(Audio587657 audio){
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast in place of dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
