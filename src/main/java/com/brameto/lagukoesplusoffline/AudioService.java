package com.brameto.lagukoesplusoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service
{
	enum State
	{
		Paused,
		Playing,
		Preparing,
		Stopped
	}

	public static void onPlaylistLoaded(Playlist playlist)
	{
	}

	public static void onPlaylistExpanded(Playlist playlist)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
