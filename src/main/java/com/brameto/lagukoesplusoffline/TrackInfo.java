package com.brameto.lagukoesplusoffline;

/** What is known of a track beyond its playlist entry: its tags, or a live stream's SHOUTcast figures. */
public class TrackInfo
{
	private static final TrackInfo EMPTY = new TrackInfo("", "", "");

	public final String artist;
	public final String album;
	public final String year;
	/** 0 while the stream has no source (offline). */
	public final int streamStatus;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbps. */
	public final int bitrate;
	private final String songTitle;

	/** A track's tags; a missing tag is given as null. */
	public TrackInfo(String artist, String album, String year)
	{
		this.artist = (artist != null) ? artist : "";
		this.album = (album != null) ? album : "";
		this.year = (year != null) ? year : "";
		this.streamStatus = 0;
		this.currentListeners = 0;
		this.uniqueListeners = 0;
		this.peakListeners = 0;
		this.maxListeners = 0;
		this.bitrate = 0;
		this.songTitle = "";
	}

	/** A live stream's figures, as its server reports them. */
	public TrackInfo(int streamStatus, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String songTitle)
	{
		this.artist = "";
		this.album = "";
		this.year = "";
		this.streamStatus = streamStatus;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	/** The one "nothing known" info; callers compare with it by reference. */
	public static TrackInfo empty()
	{
		return EMPTY;
	}

	/** The song a live stream is playing now; "" when unknown. */
	public String getSongTitle()
	{
		return songTitle;
	}
}
