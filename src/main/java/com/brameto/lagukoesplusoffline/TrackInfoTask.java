package com.brameto.lagukoesplusoffline;

import android.os.AsyncTask;

/**
 * Gets a track's info in the background and hands it to the listener on the main thread. A cancelled task hands
 * over nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
	public interface Listener
	{
		void onTrackInfoReady(TrackInfo info);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfoReady(info);
	}
}
