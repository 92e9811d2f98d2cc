package com.brameto.lagukoesplusoffline;

final class Audioplayer_1595325223_da4e4cb089$18
		implements Runnable {
	final Audioplayer_1595325223_da4e4cb089 outer;
	final AudioItem item;

	Audioplayer_1595325223_da4e4cb089$18(Audioplayer_1595325223_da4e4cb089 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// dialog shown while fetching track info
		this.outer.removeDialog(3);
		Audioplayer_1595325223_da4e4cb089.access$5300(this.outer);
		Audioplayer_1595325223_da4e4cb089.access$5500(this.outer);
		this.outer.infoTitle = item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoLocation = item.uri;
		Audioplayer_1595325223_da4e4cb089.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		// track info dialog
		this.outer.showDialog(2);
	}
}
