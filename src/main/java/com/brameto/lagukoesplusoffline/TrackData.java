package com.brameto.lagukoesplusoffline;

/** What TrackDataLoader found of a track. */
public class TrackData
{
	/** The track's tags; null for a live stream, which has none. */
	public final TrackInfo info;

	public TrackData(TrackInfo info)
	{
		this.info = info;
	}
}
