/*
 * Keeps one in-memory audio cache map tied to a cache file name, plus a static registry of maps by
 * file name, and drives helper services by starting them with intents and reacting to their local
 * broadcasts. Callers use download, setCurrentFile, loadAndMerge or the start-command actions, and
 * the four receivers turn replies into item status changes and this service's own AudioCache
 * broadcasts. currentFileName, loadingFileName and savingFileName hold the single name in use,
 * being loaded or being saved, so duplicate requests and stale replies are dropped. Each started
 * download raises activeDownloadCount, and each finished one lowers it; at zero the map is saved
 * if lastModifiedTime is later than lastSavedTime and the foreground notification is removed.
 */
package com.brameto.lagukoesplusoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheConnection
{
	/*
		Audio Cache service.
		
		Maintains the audio cache and a cache file for each cache name.
		
		Handles requests to save/load cache files.
		Starts downloads of audio files.
	*/
	private static Map<String, AudioCacheMap> cachesByName;
	/**
	 * Only replies for the name held in savingFileName count. A reply for any other name is
	 * ignored. Every handled outcome clears savingFileName so that the next saveCache for that
	 * name is not dropped as a duplicate.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.brameto.lagukoesplusoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra(extraFileName);
				if(fileName != null && fileName.equals(savingFileName))
				{
					// Only a successful save moves lastSavedTime. After a cancel or an error,
					// isModifiedSinceSave stays true, so the next saveIfChanged tries again.
					lastSavedTime = System.currentTimeMillis();
					Intent i = new Intent();
					i.setAction(broadcastSaved);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(extraFileName, fileName);
					localBroadcastManager.sendBroadcast(i);
					savingFileName = "";
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if("com.brameto.lagukoesplusoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(extraFileName);
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if("com.brameto.lagukoesplusoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(extraFileName);
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
	/**
	 * A LOADED reply is handled in one of three ways. If it came from a merge-and-delete load, the
	 * loaded map is merged. If it is for the current file, that map is selected. If it is only for
	 * the file being loaded, the reply is just passed on.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.brameto.lagukoesplusoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra(extraFileName);
				if(fileName != null && fileName.length() > 0 )
				{
					if(intent.getBooleanExtra(extraMergeAndDelete, false))
					{
						// The LOADED broadcast is sent only when a registered map was found and
						// merged. A false result leaves the service's state and the listeners
						// untouched.
						if(mergeAndDeleteCache(fileName))
						{
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if(fileName.equals(currentFileName))
					{
						// With usefile true, the map held before this point is merged into the
						// registered map for this name, and that map becomes cache. If no map is
						// registered under the name, a fresh one is registered and another load is
						// requested.
						selectCache(fileName, true);
						if(fileName.equals(queuedFileName))
						{
							queuedFileName = "";
						}
						// Marking the map modified here means the next saveIfChanged writes out
						// the merged result.
						lastModifiedTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
					else if(fileName.equals(loadingFileName))
					{
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			else if("com.brameto.lagukoesplusoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(extraFileName);
				if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if("com.brameto.lagukoesplusoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra(extraFileName);
				if(intent.getBooleanExtra(extraMergeAndDelete, false))
				{
					// The flag is stored in preferences so that loadAndMerge never asks for this
					// name again. Nothing is broadcast for merge loads.
					markNotFound(AudioCacheService.this, fileName);
				}
				else if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if("com.brameto.lagukoesplusoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(extraFileName);
				// Errors on merge-and-delete loads are silent. Only a failing normal load of
				// loadingFileName produces an error broadcast.
				if(!intent.getBooleanExtra(extraMergeAndDelete, false)
					&& fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	/**
	 * Each reply is handled only if it belongs to the current cache file or its URI is in the
	 * current map. For example, a download started under file "a" still updates the map after a
	 * switch to "b", as long as b's map has the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheName =  intent.getStringExtra("com.brameto.lagukoesplusoffline.extra.AUDIO_CACHE_FILENAME");
			// The downloader's replies carry the cache file name that download() put into the
			// request, and this test compares it with the current name.
			boolean isCurrent = (cacheName != null && cacheName.equals(currentFileName));
			if("com.brameto.lagukoesplusoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri =  intent.getStringExtra(extraFromUri);
				if(uri != null && uri.length() > 0 && (isCurrent || cache.hasItem(uri)))
				{
					String toPath = intent.getStringExtra(extraToPath);
					cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
					trackPendingDownload(uri);
					Intent i = new Intent();
					i.setAction(broadcastDownloading);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(AudioCacheService.extraFromUri, uri);
					i.putExtra(AudioCacheService.extraToPath, toPath);
					localBroadcastManager.sendBroadcast(i);
				}
			}
			if("com.brameto.lagukoesplusoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri =  intent.getStringExtra(extraFromUri);
				if(uri != null && uri.length() > 0)
				{
					if(isCurrent || cache.hasItem(uri))
					{
						String toPath = intent.getStringExtra(extraToPath);
						// The flag is set before the status, so status listeners that run on the
						// DOWNLOADED change already see the item marked.
						cache.setFlag(uri, true);
						cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
						if(intent.getBooleanExtra(extraAutoplay, false))
						{
							PendingIntent playNow = intent.getParcelableExtra(extraAutoplayIntent);
							if(playNow != null)
							{
								// A cancelled pending intent is ignored so that autoplay failing
								// cannot stop the count and save steps below.
								try{ playNow.send(); } catch(PendingIntent.CanceledException ex){}
							}
						}
						// This is computed before the URI is removed from pendingDownloads. After
						// the removal, isPendingDownload would report false and the count would
						// not drop.
						boolean isMyDownload = isCurrent || isPendingDownload(uri);
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							// The set is dropped when it becomes empty. isPendingDownload treats
							// null as empty, and trackPendingDownload creates a new set.
							if(pendingDownloads.isEmpty()){ pendingDownloads = null; }
						}
						broadcastDownloaded(uri, toPath);
						if(isMyDownload)
						{
							// The count is clamped at zero, so an extra reply cannot make it
							// negative. Reaching zero saves the current file if it changed and
							// removes the notification.
							--activeDownloadCount;
							if(activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if(!isCurrent)
					{
						// the download belongs to another cache file: let the updater record it there
						String toPath = intent.getStringExtra(extraToPath);
						// All three values must be non-empty before the updater is started. When
						// the URI is also in the current map, both the local update above and this
						// hand-off happen.
						if(cacheName != null && cacheName.length() > 0 && uri != null && uri.length() > 0
							&& toPath != null && toPath.length() > 0)
						{
							Intent i = new Intent("com.brameto.lagukoesplusoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All of the downloader's extras, including any autoplay flag and
							// pending intent, are copied first. The explicit puts that follow
							// replace the copied values under the same keys.
							if(intent != null) i.putExtras(intent.getExtras());
							i.putExtra("com.brameto.lagukoesplusoffline.extra.AUDIO_CACHE_FILENAME", cacheName);
							i.putExtra(extraKey, uri);
							i.putExtra("com.brameto.lagukoesplusoffline.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}
			else if("com.brameto.lagukoesplusoffline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri =  intent.getStringExtra(extraFromUri);
				if(uri != null && uri.length() > 0 && (isCurrent || cache.hasItem(uri)))
				{
					// Both byte counts default to 0 when missing, and both are narrowed to int for
					// the progress bar.
					long progress = intent.getLongExtra("com.brameto.lagukoesplusoffline.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.brameto.lagukoesplusoffline.extra.TOTAL_BYTES",0);
					String toPath = intent.getStringExtra(extraToPath);
					String displayName;
					if(toPath != null)
					{
						// fileNameOf keeps only the last path segment, for example
						// "/cache/abc.tmp" gives "abc.tmp".
						displayName = fileNameOf(toPath);
					}
					else
					{
						displayName = "";
					}
					// The shared builder is reused, so each update replaces the text and progress
					// of the one download notification.
					Notification notification = getNotificationBuilder()
					.setContentText(displayName)
					.setProgress((int)total, (int)progress, false)
					.build();
					// This is the same id passed to startForeground, so the update replaces the
					// foreground notification instead of adding another one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.brameto.lagukoesplusoffline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri =  intent.getStringExtra(extraFromUri);
				if(uri != null && uri.length() > 0 && (isCurrent || cache.hasItem(uri)))
				{
					cache.setStatus(uri, CacheItem.Status.CANCELLED);
					// The status is recorded for any matching item, but the count and pending set
					// change only for downloads this service is following.
					if(isCurrent || isPendingDownload(uri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if(pendingDownloads.isEmpty()){ pendingDownloads = null; }
						}
						--activeDownloadCount;
						if(activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.brameto.lagukoesplusoffline.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra(extraFromUri);
				if(uri != null && uri.length() > 0 && (isCurrent || cache.hasItem(uri)))
				{
					cache.setStatus(uri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra(extraErrorMessage);
					// An error with a message is reported together with its URI. Without a
					// message, the generic error broadcast is sent, and its file extra is empty.
					if(message != null && message.length() > 0)
					{
						Intent i = new Intent();
						i.setAction(broadcastError);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(AudioCacheService.extraErrorMessage, message);
						i.putExtra(AudioCacheService.extraFile, uri);
						localBroadcastManager.sendBroadcast(i);
					}
					else
					{
						broadcastError();
					}
					if(isCurrent || isPendingDownload(uri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if(pendingDownloads.isEmpty()){ pendingDownloads = null; }
						}
						--activeDownloadCount;
						if(activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * The updater reports on downloads that were handed off to another cache file. The count and
	 * pending set change only when the key is one this service started.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.brameto.lagukoesplusoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(extraKey);
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.brameto.lagukoesplusoffline.extra.PATH");
					if(intent.getBooleanExtra(extraAutoplay, false))
					{
						PendingIntent playNow = intent.getParcelableExtra(extraAutoplayIntent);
						if(playNow != null)
						{
							try{ playNow.send(); } catch(PendingIntent.CanceledException ex){}
						}
					}
					// The downloaded broadcast goes out in both branches. Only a pending key also
					// lowers activeDownloadCount and may end the foreground state.
					if(isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()){ pendingDownloads = null; }
						}
						broadcastDownloaded(key, path);
						--activeDownloadCount;
						if(activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if("com.brameto.lagukoesplusoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(extraKey);
				if(key != null && key.length() > 0 && isPendingDownload(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()){ pendingDownloads = null; }
					}
					--activeDownloadCount;
					if(activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.brameto.lagukoesplusoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(extraKey);
				if(key != null && key.length() > 0 && isPendingDownload(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()){ pendingDownloads = null; }
					}
					--activeDownloadCount;
					if(activeDownloadCount <= 0)
					{
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	/**
	 * Every map the service creates uses this capacity.
	 */
	static int getDefaultCapacity(){ return 1024; }
	/**
	 * The actions are matched in onStartCommand, and the extras are the intent keys shared with
	 * the helper services. Broadcast names are built from broadcastPrefix, for example
	 * broadcastLoaded is "com.brameto.lagukoesplusoffline.AudioCache.broadcast.LOADED".
	 */
	static public final String
		ACTION_START = "com.brameto.lagukoesplusoffline.AudioCache.action.START",
		ACTION_LOAD_CACHE = "com.brameto.lagukoesplusoffline.AudioCache.action.LOAD_CACHE",
		ACTION_SAVE_CACHE = "com.brameto.lagukoesplusoffline.AudioCache.action.SAVE_CACHE",
		ACTION_SET_ITEM = "com.brameto.lagukoesplusoffline.AudioCache.action.SET_ITEM",
		ACTION_DOWNLOAD = "com.brameto.lagukoesplusoffline.AudioCache.action.DOWNLOAD",
		ACTION_DELETE = "com.brameto.lagukoesplusoffline.AudioCache.action.DELETE",
		extraKey = "com.brameto.lagukoesplusoffline.extra.KEY",
		extraStatus = "com.brameto.lagukoesplusoffline.extra.STATUS",
		extraErrorMessage = "com.brameto.lagukoesplusoffline.extra.ERROR_MESSAGE",
		extraFromUri = "com.brameto.lagukoesplusoffline.extra.FROM_URI",
		extraToPath = "com.brameto.lagukoesplusoffline.extra.TO_PATH",
		extraFileName = "com.brameto.lagukoesplusoffline.extra.FILENAME",
		extraOverwrite = "com.brameto.lagukoesplusoffline.extra.OVERWRITE",
		extraOnlyIfChanged = "com.brameto.lagukoesplusoffline.extra.ONLY_IF_CHANGED",
		extraMergeAndDelete = "com.brameto.lagukoesplusoffline.extra.MERGE_AND_DELETE",
		extraAutoplay = "com.brameto.lagukoesplusoffline.extra.AUTOPLAY",
		extraAutoplayIntent = "com.brameto.lagukoesplusoffline.extra.AUTOPLAY_INTENT",
		extraFile = "com.brameto.lagukoesplusoffline.extra.FILE",
		fileNotFoundKeyPrefix = "notfound_",
		broadcastPrefix = "com.brameto.lagukoesplusoffline.AudioCache.broadcast.",
		broadcastLoaded = broadcastPrefix + "LOADED",
		broadcastSaved = broadcastPrefix + "SAVED",
		broadcastDeleted = broadcastPrefix + "DELETED",
		broadcastDownloading = broadcastPrefix + "DOWNLOADING",
		broadcastDownloaded = broadcastPrefix + "DOWNLOADED",
		broadcastCancelled = broadcastPrefix + "CANCELLED",
		broadcastError = broadcastPrefix + "ERROR",
		broadcastAlreadyInCache = broadcastPrefix + "ALREADY_IN_CACHE",
		broadcastStatusChange = broadcastPrefix + "STATUS_CHANGE";
	/**
	 * Set in onCreate. Every broadcast this service sends or receives goes through it, so all of
	 * them stay inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	private StatusListener externalStatusListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * An empty string means idle. loadingFileName and savingFileName start as null and are set to
	 * "" when their receivers are registered in onCreate.
	 */
	private String currentFileName = "", loadingFileName, queuedFileName = "", savingFileName;
	/**
	 * This counts started downloads that have not yet ended. It is raised in
	 * showForegroundNotification and lowered by the receivers.
	 */
	private int activeDownloadCount;
	/**
	 * These are URIs started by download() or reported as DOWNLOADING for a tracked item. The
	 * field is null whenever the set would be empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * lastModifiedTime is bumped on every status change and after each load or merge, and
	 * lastSavedTime on each confirmed save. Their comparison decides whether a save is needed.
	 */
	private long lastModifiedTime, lastSavedTime;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * This listener is attached to every map the service adopts, so delete results become local
	 * broadcasts. A failure carries a message built from the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = (key, path, success) ->
	{
		if(success)
		{
			broadcastDeleted(key, path);
		}
		else
		{
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * The field initializer runs before onCreate. onCreate replaces the map if it is null or
	 * AudioCacheMap.EMPTY, then attaches the status listener.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
	/**
	 * Each status change marks the cache as modified, so saveIfChanged will write it. The change
	 * is then broadcast as the status name with the key, and passed to an external listener if one
	 * is set.
	 */
	private StatusListener statusListener = (key, status) ->
	{
		lastModifiedTime = System.currentTimeMillis();
		Intent i = new Intent();
		i.setAction(broadcastStatusChange);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.extraStatus, status.name());
		i.putExtra(AudioCacheService.extraFile, key);
		localBroadcastManager.sendBroadcast(i);
		if(externalStatusListener != null) externalStatusListener.onStatusChanged(key, status);
	};
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
			// notification channels exist only on Oreo and later
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// The channel is kept quiet: low importance, hidden on the lock screen, and no badge,
			// lights or vibration, which suits repeated progress updates.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
        }
		// The status listener is attached here because the map created in the field initializer
		// had none.
		if(cache == null || cache == AudioCacheMap.EMPTY){ cache = new AudioCacheMap(getDefaultCapacity(), deleteListener); }
		cache.statusListener = statusListener;
		// Each receiver is registered only while its field is null. onDestroy unregisters them and
		// clears the fields, so no receiver is registered twice.
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameto.lagukoesplusoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brameto.lagukoesplusoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brameto.lagukoesplusoffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.brameto.lagukoesplusoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagukoesplusoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameto.lagukoesplusoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brameto.lagukoesplusoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagukoesplusoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// This gives the saver's duplicate check a non-null value to compare against.
				savingFileName = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameto.lagukoesplusoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brameto.lagukoesplusoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.brameto.lagukoesplusoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagukoesplusoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameto.lagukoesplusoffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.brameto.lagukoesplusoffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagukoesplusoffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered first, so late replies cannot change state while the
		// service shuts down.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This must run before cache is set to null. saveCache does nothing for a null map, so the
		// final save would be lost.
		saveIfChanged();
		if(cache != null)
		{
			// The map may stay in the static registry, so the listeners are detached to stop it
			// calling back into the destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// ACTION_START and ACTION_SET_ITEM do no more than make sure the service is created. Load
		// and save fall back to currentFileName when no name is given.
		String action = intent.getAction();
		if(action.equals(ACTION_START))
		{
			// nothing further to do
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(extraFileName);
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			loadCache(fileName);
		}
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(extraFileName);
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(extraOnlyIfChanged, false);
			// With ONLY_IF_CHANGED set, a save happens only when the cache changed after the last
			// save. For example, modified at 1000 and saved at 2000 means no save.
			if(!onlyIfChanged  || isModifiedSinceSave())
			{
				saveCurrentFile(fileName);
			}
		}
		else if(action.equals(ACTION_SET_ITEM))
		{
			// nothing further to do
		}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(extraFromUri);
			boolean overwrite = intent.getBooleanExtra(extraOverwrite, false);
			boolean autoplay = intent.getBooleanExtra(extraAutoplay, false);
			PendingIntent playNow = intent.getParcelableExtra(extraAutoplayIntent);
			download(fromUri, overwrite, autoplay, playNow);
		}
		else if(action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(extraFromUri);
			deleteCache(fromUri);
		}
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	/**
	 * The comparison is strict, so a change made in the same millisecond as a save counts as
	 * saved.
	 */
	private boolean isModifiedSinceSave(){ return lastModifiedTime > lastSavedTime; }
	/**
	 * The builder is created once on the "audio_cache" channel set up in onCreate. Later callers
	 * change its content text and progress, and those values stay until they are overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * This always saves under currentFileName. saveCache ignores an empty name, so nothing is
	 * saved before a file is selected.
	 */
	private void saveIfChanged()
	{
		if(isModifiedSinceSave())
		{
			saveCache(currentFileName, cache);
		}
	}
	/**
	 * The current map is registered under its name before it is saved. setCurrentFile calls this
	 * before switching to another file.
	 */
	private void saveCurrent()
	{
		putCache(currentFileName, cache);
		saveCurrentFile(currentFileName);
	}
	private void saveCurrentFile(String fileName)
	{
		saveCache(fileName, cache);
	}
	private void saveCache(String fileName, AudioCacheMap map)
	{
		// The map is registered under the name before the saver starts, because the intent carries
		// only the name. A second request for the name already saving is dropped until a saver
		// reply clears savingFileName.
		if(fileName != null && fileName.length() > 0 && map != null)
		{
			if(!fileName.equals(savingFileName))
			{
				Intent i = new Intent(this, AudioCacheSaver.class);
				putCache(fileName, map);
				i.putExtra(extraFileName, fileName);
				savingFileName = fileName;
				ContextCompat.startForegroundService(this, i);
			}
		}
	}
	/**
	 * Only one load is tracked. Requesting B while A loads moves loadingFileName to B, and a later
	 * LOADED reply for A is then handled only if A is the current file.
	 */
	final void loadCache(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra(extraFileName, fileName);
			loadingFileName = fileName;
			startService(i);
			if(fileName.equals(queuedFileName))
			{
				queuedFileName = "";
			}
		}
	}
	/**
	 * A backslash is looked for only when the path has no '/'. For example, "C:\\a\\b.mp3" gives
	 * "b.mp3", and "song.mp3" is returned unchanged.
	 */
	private static String fileNameOf(String path)
	{
		if(path == null) return "";
		int slash = path.lastIndexOf('/');
		if(slash < 0) slash = path.lastIndexOf('\\');
		if(slash >= 0) return path.substring(slash + 1);
		return path;
	}
	/**
	 * An empty name is ignored, and a null map removes the entry for that name.
	 */
	static public void putCache(String fileName, AudioCacheMap map)
	{
		if(fileName == null || fileName.length() == 0) return;
		if(cachesByName == null) cachesByName = new ConcurrentHashMap<>();
		if(cachesByName != null)
		{
			if(map != null)
				cachesByName.put(fileName, map);
			else
				cachesByName.remove(fileName);
		}
	}
	/**
	 * Returns null for an empty name, before any map has been registered, or when nothing is
	 * stored under the name.
	 */
	static public AudioCacheMap getCache(String fileName)
	{
		return (fileName != null && fileName.length() > 0 && cachesByName != null)
			? cachesByName.get(fileName) : null;
	}
	/**
	 * When a registered map exists, it receives this service's listeners and becomes cache. With
	 * usefile true, the previous map is merged into it first. Without a registered map, an empty
	 * map stands in and a load is requested.
	 */
	private void selectCache(String fileName, boolean usefile)
	{
		AudioCacheMap map = getCache(fileName);
		if(map == null)
		{
			cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
			cache.statusListener = statusListener;
			putCache(fileName, cache);
			loadCache(fileName);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if(usefile && cache != null && map != cache) map.mergeFrom(cache);
			cache = map;
		}
		currentFileName = fileName;
	}
	/**
	 * The flag is stored in the "AudioCacheService" preferences under "notfound_" plus the file
	 * name. apply() writes it in the background.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName == null || fileName.length() == 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				String key = fileNotFoundKeyPrefix + fileName;
				editor.putBoolean(key, true);
				editor.apply();
			}
		}
	}
	private static boolean isMarkedNotFound(Context context, String fileName)
	{
		if(fileName == null || fileName.length() == 0) return false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			String key = fileNotFoundKeyPrefix + fileName;
			return prefs.getBoolean(key, false);
		}
		return false;
	}
	/**
	 * Only a name other than the current file with a map in the registry is merged. The previous
	 * cache is merged into that map, which then becomes the current map under currentFileName. The
	 * old file is deleted in the background, the name is marked not found, and its registry entry
	 * is removed.
	 */
	private boolean mergeAndDeleteCache(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
		{
			AudioCacheMap map = getCache(fileName);
			if(map != null)
			{
				map.deleteListener = deleteListener;
				map.statusListener = statusListener;
				if(map != cache && cache != null) map.mergeFrom(cache);
				cache = map;
				putCache(currentFileName, cache);
				// getFileStreamPath resolves the name inside the app's private files directory.
				File file = getFileStreamPath(fileName);
				String filePath = file.getAbsolutePath();
				if(file.exists())
				{
					// The deletion result is ignored. The not-found mark below is set whether or
					// not the delete succeeds.
					FileDeleter deleter = new FileDeleter(result -> {});
					deleter.execute(filePath);
				}
				markNotFound(this, fileName);
				if(fileName != null && fileName.length() > 0 && cachesByName != null)
				{
					cachesByName.remove(fileName);
				}
				return true;
			}
		}
		return false;
	}
	/**
	*	Downloads a given file if it has never been downloaded before
	*
	*	@param uri			Network URI of the file to download.
	*
	*	@return true if the download, or pending download, or downloaded file, exists.
	*/
	public boolean downloadFile(String uri){ return download(uri, false, false, null); }
	/**
		Downloading is to a temporary file in the audio cache, not the user's download directory.
	
	*	@param uri				Network URI of the file to download.
	*	@param overwrite		whether to overwrite any existing downloaded file of the same name.
	*	@param autoplay			whether to initiate playing once the file has been downloaded.
	*	@param autoplayIntent	intent sent to initiate playing.
	*
	*	@return true if the download, or pending download, or downloaded file, exists.
	*/
	public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI already being downloaded counts as a success without sending a second request.
		if(isPendingDownload(uri)) return true;
		if(cache != null && uri != null && uri.length() > 0)
		{
			String fileName;
			// A downloaded item whose file is still on disk is just set to READY and reported as
			// already in the cache. If the file is gone, the code falls through and downloads it
			// again.
			if(!overwrite && cache.isDownloaded(uri))
			{
				fileName = cache.getPath(uri);
				if(new File(fileName).exists())
				{
					cache.setStatus(uri, CacheItem.Status.READY);
					broadcastAlreadyInCache(uri, fileName);
					return true;
				}
			}
			// When offline, this returns false and leaves the item's status unchanged.
			if(Connectivity.isConnected())
			{
				cache.setStatus(uri, CacheItem.Status.QUEUED);
				new File(cache.getCacheDirectory()).mkdirs();
				// The temporary path is stored in the map before the request is built, so the
				// intent and any later getPath call agree.
				fileName = cache.createTempPath(uri);
				cache.setPath(uri, fileName);
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra(extraFromUri, uri);
				i.putExtra(extraToPath, cache.getPath(uri));
				i.putExtra("com.brameto.lagukoesplusoffline.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra(extraAutoplay, autoplay);
				// The current file name travels with the request, so the replies can be matched by
				// the receivers' isCurrent test even after a file switch.
				i.putExtra("com.brameto.lagukoesplusoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
				i.putExtra("com.brameto.lagukoesplusoffline.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) i.putExtra(extraAutoplayIntent, autoplayIntent);
				i.putExtra(extraOverwrite, false);
				// An HTML response is listed as unacceptable for an audio download.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				i.putStringArrayListExtra("com.brameto.lagukoesplusoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// The count is raised and the service goes into the foreground before the
				// downloader is started, so any reply finds the count already raised.
				Notification notification = getNotificationBuilder().setContentText("").build();
				showForegroundNotification(notification);
				startService(i);
				trackPendingDownload(uri);
				return true;
			}
		}
		return false;
	}
	public void cancelDownload(String key)
	{
		// A cancel is requested only for QUEUED or DOWNLOADING items. The count and pending set
		// change only when a CANCELLED reply arrives, not here.
		if(cache != null && key != null && key.length() > 0)
		{
			CacheItem.Status status = cache.getStatus(key);
			if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent i = new Intent("com.brameto.lagukoesplusoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				i.putExtra(extraFromUri, key);
				i.putExtra("com.brameto.lagukoesplusoffline.extra.TIMESTAMP", System.currentTimeMillis());
				i.putExtra("com.brameto.lagukoesplusoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(i);
			}
		}
	}
	private void trackPendingDownload(String key)
	{
		// ArraySet ignores duplicates, so a DOWNLOADING reply for a URI that is already tracked
		// changes nothing.
		if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}
	private void showForegroundNotification(Notification notification)
	{
		// Every download that is started raises the count and keeps the service in the foreground.
		// The receivers lower it as downloads end, and at zero they save if changed and leave the
		// foreground.
		++activeDownloadCount;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * A null set or a null key gives false.
	 */
	final boolean isPendingDownload(String key){ return pendingDownloads != null && key != null && pendingDownloads.contains(key); }
	/* Broadcasts */
	final void broadcastLoaded(String fileName)
	{
		Intent i = new Intent();
		i.setAction(broadcastLoaded);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(extraFileName, fileName);
		localBroadcastManager.sendBroadcast(i);
	}
	final void broadcastCancelled(String fileName)
	{
		Intent i = new Intent();
		i.setAction(broadcastCancelled);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(extraFileName, fileName);
		localBroadcastManager.sendBroadcast(i);
	}
	final void broadcastDeleted(String key, String path)
	{
		Intent i = new Intent();
		i.setAction(broadcastDeleted);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.extraFromUri, key);
		i.putExtra(AudioCacheService.extraToPath, path);
		localBroadcastManager.sendBroadcast(i);
	}
	final void broadcastDownloaded(String key, String path)
	{
		Intent i = new Intent();
		i.setAction(broadcastDownloaded);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.extraFromUri, key);
		i.putExtra(AudioCacheService.extraToPath, path);
		localBroadcastManager.sendBroadcast(i);
	}
	private void broadcastAlreadyInCache(String key, String path)
	{
		Intent i = new Intent();
		i.setAction(broadcastAlreadyInCache);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.extraFromUri, key);
		i.putExtra(AudioCacheService.extraToPath, path);
		localBroadcastManager.sendBroadcast(i);
	}
	/**
	 * The file extra is empty, which separates a generic failure from the per-item errors sent
	 * with a key and message.
	 */
	final void broadcastError()
	{
		Intent i = new Intent();
		i.setAction(broadcastError);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.extraFile, "");
		localBroadcastManager.sendBroadcast(i);
	}
	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent i = new Intent();
		i.setAction(broadcastError);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.extraErrorMessage, message);
		i.putExtra(AudioCacheService.extraFile, fileName);
		localBroadcastManager.sendBroadcast(i);
	}
	/**
	 * Once onDestroy has cleared cache, these accessors return "", false or an empty item, and the
	 * setters do nothing.
	 */
	public String getCacheDirectory(){ return (cache != null) ? cache.getCacheDirectory() : ""; }
	public String getItemPath(String key){ return (cache != null) ? cache.getPath(key) : ""; }
	public String getItemFileName(String key){ return (cache != null) ? cache.getFileName(key) : ""; }
	public void setItemStatus(String key, CacheItem.Status status){ if(cache != null) cache.setStatus(key, status); }
	public void setItemProgress(String key, int progress){ if(cache != null) cache.setProgress(key, progress); }
	public void setItemProgressAndStatus(String key, int progress, CacheItem.Status status){ if(cache != null) cache.setProgressAndStatus(key, progress, status); }
	public void setItemFlag(String key, boolean value){ if(cache != null) cache.setFlag(key, value); }
	public boolean hasItem(String key){ return cache != null && cache.hasItem(key); }
	public boolean isDownloaded(String key){ return cache != null && cache.isDownloaded(key); }
	public boolean deleteCache(final String key)
	{
		// Deletion is attempted only for a downloaded item while connected. It returns true once
		// these checks pass, even when the path is empty or the deletion has not finished yet.
		if(cache != null && key != null && key.length() > 0 && Connectivity.isConnected() && cache.isDownloaded(key))
		{
			final String path = cache.getPath(key);
			if(path != null && path.length() > 0)
			{
				// If the file is already missing, the item is reset to READY without a deleted
				// broadcast. If it exists, the reset and broadcast wait for the background delete
				// to succeed.
				if(new File(path).exists())
				{
					FileDeleter deleter = new FileDeleter(result ->
					{
						if(result)
						{
							cache.setFlag(key, false);
							cache.setStatus(key, CacheItem.Status.READY);
							broadcastDeleted(key, path);
						}
						else
						{
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					});
					deleter.execute(path);
				}
				else
				{
					cache.setFlag(key, false);
					cache.setStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}
	public CacheItem getCacheItem(String key)
	{
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}
	public void setCurrentFile(String fileName)
	{
		// fileName must be non-null because length() is called on it, and an empty name is
		// ignored.
		if(fileName.length() > 0)
		{
			if(cache != null)
			{
				if(!fileName.equals(currentFileName))
				{
					// On the first selection, the map used so far is merged into the named map, so
					// items added before any file was chosen are kept. A later switch saves the
					// current file first and does not merge.
					if(currentFileName == null || currentFileName.length() <= 0)
					{
						selectCache(fileName, true);
					}
					else
					{
						saveCurrent();
						selectCache(fileName, false);
					}
				}
			}
			else
			{
				selectCache(fileName, false);
			}
		}
	}
	public void loadAndMerge(String fileName)
	{
		// Names marked not found and the current name are skipped. The merge flag sends the LOADED
		// reply to mergeAndDeleteCache. loadingFileName is not touched, so this load can run
		// beside a normal one.
		if(fileName.length() > 0 && !isMarkedNotFound(this, fileName))
		{
			if(!fileName.equals(currentFileName))
			{
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra(extraFileName, fileName);
				i.putExtra(extraMergeAndDelete, true);
				startService(i);
			}
		}
	}
}
