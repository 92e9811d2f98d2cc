/*
 * Runs on the IntentService's worker thread, one request at a time. The request names a file in
 * the app's private storage, and the outcome goes out as a local broadcast whose action ends in
 * FILE_NOT_FOUND, LOADED or ERROR.
 */
package com.brameto.lagukoesplusoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file and registers its map under the file's name (AudioCacheService.putCache)
 * before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.extraFileName);
		// Stays FILE_NOT_FOUND when no such file exists, so a missing file is reported without any
		// attempt to open it.
		String result = "FILE_NOT_FOUND";
		if(getFileStreamPath(fileName).exists())
		{
			try(InputStream in = openFileInput(fileName))
			{
				AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(in));
				result = "LOADED";
			}
			catch(IOException | IllegalArgumentException ex)
			{
				// IllegalArgumentException also covers a stored status name that
				// CacheItem.Status.valueOf does not know; in either case no map is registered.
				Log.w("AudioCacheLoader", "Unable to load " + fileName, ex);
				result = "ERROR";
			}
		}
		Intent i = new Intent("com.brameto.lagukoesplusoffline.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.extraFileName, fileName);
		// The request's merge-and-delete flag is echoed back unchanged, false when the request had
		// none.
		i.putExtra(AudioCacheService.extraMergeAndDelete, intent.getBooleanExtra(AudioCacheService.extraMergeAndDelete, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
