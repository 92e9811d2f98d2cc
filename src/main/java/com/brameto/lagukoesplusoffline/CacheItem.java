package com.brameto.lagukoesplusoffline;

/** One item of the audio cache: its file in the cache directory and its download and playback status. */
public class CacheItem
{
	public enum Status
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}
	/** Set while the downloaded file is in the cache. */
	public boolean cached;
	public String fileName = "";
	public Status status = Status.NONE;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
