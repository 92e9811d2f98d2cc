package com.brameto.lagukoesplusoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the cache service's current one: the
 * map registered under that name, else the file's own items, gets the item, and the file is
 * written. The reply carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.showForegroundNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.brameto.lagukoesplusoffline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioCacheService.extraKey);
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if(map == null)
			{
				map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				if(getFileStreamPath(fileName).exists())
				{
					try(InputStream in = openFileInput(fileName))
					{
						map = AudioCacheMap.readFrom(in);
					}
				}
			}
			map.setPath(key, intent.getStringExtra("com.brameto.lagukoesplusoffline.extra.PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			try(OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE))
			{
				map.writeTo(out);
			}
			result = "SAVED";
		}
		catch(IOException | IllegalArgumentException ex)
		{
			Log.w("AudioCacheUpdater", "Unable to update " + fileName, ex);
		}
		Intent i = new Intent("com.brameto.lagukoesplusoffline.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
