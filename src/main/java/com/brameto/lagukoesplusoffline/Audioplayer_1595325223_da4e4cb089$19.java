package com.brameto.lagukoesplusoffline;

import android.widget.Toast;

final class Audioplayer_1595325223_da4e4cb089$19
		implements Runnable {
	final Audioplayer_1595325223_da4e4cb089 outer;

	Audioplayer_1595325223_da4e4cb089$19(Audioplayer_1595325223_da4e4cb089 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		// dialog shown while fetching track info
		this.outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
