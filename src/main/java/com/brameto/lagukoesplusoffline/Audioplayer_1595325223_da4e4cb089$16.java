package com.brameto.lagukoesplusoffline;

/**
 * Bound to one item, so loaded data goes back to the activity paired with that item.
 */
final class Audioplayer_1595325223_da4e4cb089$16 implements TrackDataLoader.Listener {
	final Audioplayer_1595325223_da4e4cb089 outer;
	final AudioItem item;

	Audioplayer_1595325223_da4e4cb089$16(Audioplayer_1595325223_da4e4cb089 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackDataLoaded(TrackData trackData) {
		Audioplayer_1595325223_da4e4cb089.access$3300(this.outer, item, trackData);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message in trackErrorMessage. Every other code is
		// ignored.
		if (code != -3) {
			if (code != -1)
				return;

		}
		this.outer.trackErrorMessage = message;

	}

}
