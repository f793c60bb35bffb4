/*
 * Runnable that reports a failed track-info lookup: it removes the progress dialog from the held
 * Audio587657 and shows a long toast.
 */
package com.mivorio.dev455392.app1026522;

import android.widget.Toast;

final class Audio587612$19 implements Runnable
{

	@Override
	public final void run()
	{
		// Unlike $17 and $18, it sets no trackInfo fields and opens no TRACK_INFO_DIALOG.
		audio.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		// Closes GETTING_TRACK_INFO_PROGRESS_DIALOG and shows a toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio587612$19(Audio587657 audio)
	{
		this.audio = audio;
	}

	final Audio587657 audio;
}
