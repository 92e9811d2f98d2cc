package com.brameto.lagukoesplusoffline;

import android.app.Application;

import java.io.File;

/** Hands the application context and the audio cache directory to the classes that have no context of their own. */
public class AudioApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		Connectivity.setContext(this);
		AudioCacheMap.setCacheDirectory(new File(getCacheDir(), "audio").getPath());
	}
}
