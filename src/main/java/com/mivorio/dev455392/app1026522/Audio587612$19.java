package com.mivorio.dev455392.app1026522;

import android.widget.Toast;

final class Audio587612$19 implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Closes dialog 3 and shows a toast; 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	Audio587612$19(Audio587657 audio587612)
	{
		audio = audio587612;
	}

	final Audio587657 audio;
}
