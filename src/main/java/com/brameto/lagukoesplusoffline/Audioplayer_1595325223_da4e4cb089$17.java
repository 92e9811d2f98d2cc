package com.brameto.lagukoesplusoffline;

final class Audioplayer_1595325223_da4e4cb089$17 implements TrackInfoTask.Listener {
	final Audioplayer_1595325223_da4e4cb089 outer;
	final AudioItem item;

	Audioplayer_1595325223_da4e4cb089$17(Audioplayer_1595325223_da4e4cb089 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		// dialog shown while fetching track info
		this.outer.removeDialog(3);
		Audioplayer_1595325223_da4e4cb089.access$5300(this.outer);
		this.outer.infoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings, not null, so the dialog
		// always gets strings.
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		// Always cleared; the comment is never taken from trackInfo.
		this.outer.infoComment = "";
		this.outer.infoLocation = item.uri;
		Audioplayer_1595325223_da4e4cb089.access$5100(this.outer);
		// Set before showDialog(2) so the flag is already true when the dialog is shown.
		this.outer.showingTrackInfo = true;
		Audioplayer_1595325223_da4e4cb089.access$5500(this.outer);
		// track info dialog
		this.outer.showDialog(2);
	}

}
