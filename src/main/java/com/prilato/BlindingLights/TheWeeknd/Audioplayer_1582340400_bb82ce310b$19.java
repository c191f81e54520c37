package com.prilato.BlindingLights.TheWeeknd;

import android.widget.Toast;

final class Audioplayer_1582340400_bb82ce310b$19 implements Runnable {
	final /* synthetic */ Audioplayer_1582340400_bb82ce310b owner;

	Audioplayer_1582340400_bb82ce310b$19(Audioplayer_1582340400_bb82ce310b owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// On failure, dialog 3 is removed and only a toast is shown, with no metadata dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
