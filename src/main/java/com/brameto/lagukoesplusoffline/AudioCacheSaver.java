package com.brameto.lagukoesplusoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache registered under a file name (AudioCacheService.getCache) into that file. */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	/**
	 * For the services started with startForegroundService. The id is the cache service's own, so
	 * the system keeps the one notification while any of them is in the foreground.
	 */
	static void showForegroundNotification(android.app.Service service)
	{
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
		service.startForeground(R.id.audio_download_notification, notification);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		showForegroundNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.extraFileName);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if(map != null)
		{
			try(OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE))
			{
				map.writeTo(out);
				result = "SAVED";
			}
			catch(IOException ex)
			{
				Log.w("AudioCacheSaver", "Unable to save " + fileName, ex);
			}
		}
		Intent i = new Intent("com.brameto.lagukoesplusoffline.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.extraFileName, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
