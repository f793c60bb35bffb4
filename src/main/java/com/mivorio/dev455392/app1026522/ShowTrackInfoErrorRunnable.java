package com.mivorio.dev455392.app1026522;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable{
	final Audio587657 audio;

	ShowTrackInfoErrorRunnable(Audio587657 audio){
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes GETTING_TRACK_INFO_PROGRESS_DIALOG and shows a long toast in place of
		// TRACK_INFO_DIALOG.
		audio.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
