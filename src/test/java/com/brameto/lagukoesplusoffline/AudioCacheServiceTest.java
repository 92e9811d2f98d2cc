/*
 * Exercises AudioCacheService against a local HTTP server on a free port. The service starts
 * helper services for downloads and cache files, and runStarted executes these in turn on the test
 * thread until none are left. Local broadcasts are recorded in heard by action suffix, so a test
 * can assert their exact order. Every service built is kept in services and destroyed in tearDown
 * after a last idle, and AsyncTasks are made to run inline.
 */
package com.brameto.lagukoesplusoffline;

import static com.brameto.lagukoesplusoffline.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Every path is served these same bytes; only the Content-Type header separates a page from
	 * audio.
	 */
	private static final byte[] AUDIO = "OggS, served as audio".getBytes();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds each action with broadcastPrefix removed, for example prefix + "DOWNLOADED" becomes
	 * "DOWNLOADED".
	 */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Every built service is kept so tearDown can destroy it.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			heard.add(intent.getAction().substring(broadcastPrefix.length()));
		}
	};
	private HttpServer server;
	/**
	 * accept holds the Accept header of the last request and stays null until a request arrives,
	 * which lets a test prove that nothing was fetched.
	 */
	private String base, accept;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 asks the system for a free port, which is read back when base is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			accept = exchange.getRequestHeaders().getFirst("Accept");
			// A path ending in ".html" is answered as text/html and any other path as audio/ogg.
			boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/ogg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		// Only these seven suffixes are recorded; any other broadcast never reaches heard.
		for(String name : new String[]{"LOADED", "SAVED", "DELETED", "DOWNLOADING", "DOWNLOADED", "ERROR", "ALREADY_IN_CACHE"})
			filter.addAction(broadcastPrefix + name);
		// Intents that carry CATEGORY_DEFAULT match only because the filter lists it; intents with
		// no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// doInBackground now runs on the calling thread, and the result step runs when the main
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown()
	{
		// Idling first lets posted work finish while the services are still alive.
		idle();
		for(ServiceController<?> service : services) service.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}

	/**
	 * Builds and creates a fresh service and registers it for destruction in tearDown.
	 */
	private AudioCacheService service()
	{
		services.add(Robolectric.buildService(AudioCacheService.class).create());
		return (AudioCacheService)services.get(services.size() - 1).get();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs on this thread the helper services started so far, and those they start in turn. */
	private void runStarted() throws Exception
	{
		// onHandleIntent is protected, so it is called by reflection; this bypasses
		// IntentService's worker thread and keeps each helper on the test thread.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		idle();
		// Idles after each intent, so an intent started by a helper is picked up on the next pass.
		for(Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle())
		{
			// The component's class name picks which service to build for the intent.
			Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> helper = Robolectric.buildService(type, i).create();
			handle.invoke(helper.get(), i);
			// Each helper is destroyed after its one intent.
			helper.destroy();
		}
	}

	private static Intent intent(String action, String extra, String value)
	{
		return new Intent(action).putExtra(extra, value);
	}

	@Test
	public void downloadFetchesTheFileOncePlaysItAndFindsItInTheCacheAfter() throws Exception
	{
		AudioCacheService cache = service();
		String uri = base + "song.ogg";
		// The "play" action lets the test find this activity start among the app's started
		// activities.
		PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		Intent download = intent(ACTION_DOWNLOAD, extraFromUri, uri).putExtra(extraAutoplay, true).putExtra(extraAutoplayIntent, play);
		cache.onStartCommand(download, 0, 1);
		runStarted();
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), heard);
		// The download asked the server for audio through the Accept header.
		assertEquals("audio/*", accept);
		File file = new File(cache.getItemPath(uri));
		assertEquals(cache.getCacheDirectory(), file.getParent());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isDownloaded(uri));
		assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
		heard.clear();
		// The same intent again, now with the file cached, yields only ALREADY_IN_CACHE.
		cache.onStartCommand(download, 0, 2);
		runStarted();
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), heard);
		// no download was started, so the service does not stay in the foreground
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aPageServedInsteadOfAudioIsAnErrorAndLeavesNoFile() throws Exception
	{
		AudioCacheService cache = service();
		String uri = base + "page.html";
		// The true result only says the download was started; the failure arrives later through
		// the helpers.
		assertTrue(cache.downloadFile(uri));
		runStarted();
		assertEquals(Arrays.asList("ERROR"), heard);
		assertFalse(new File(cache.getItemPath(uri)).exists());
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception
	{
		AudioCacheService cache = service();
		String uri = base + "song.ogg";
		cache.downloadFile(uri);
		runStarted();
		File file = new File(cache.getItemPath(uri));
		heard.clear();
		cache.onStartCommand(intent(ACTION_DELETE, extraFromUri, uri), 0, 2);
		// Delete needs no helper service, so idling the main looper is enough.
		idle();
		assertEquals(Arrays.asList("DELETED"), heard);
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
	}

	@Test
	public void aSavedCacheLoadsInANewServiceAndAnotherCacheFileIsMergedInOnce() throws Exception
	{
		AudioCacheService first = service();
		String uri = base + "song.ogg";
		first.downloadFile(uri);
		runStarted();
		String path = first.getItemPath(uri);
		first.onStartCommand(intent(ACTION_SAVE_CACHE, extraFileName, "a.dat"), 0, 2);
		runStarted();
		// "other" is flagged after a.dat was saved, so only b.dat holds it; this is why it is
		// absent after loading a.dat and present after merging b.dat.
		first.setItemFlag("other", true);
		first.onStartCommand(intent(ACTION_SAVE_CACHE, extraFileName, "b.dat"), 0, 3);
		runStarted();
		first.onDestroy();
		// Both names get a null cache entry before the second service is built, so what it finds
		// is expected to come from the files written above.
		AudioCacheService.putCache("a.dat", null);
		AudioCacheService.putCache("b.dat", null);
		heard.clear();
		AudioCacheService second = service();
		second.onStartCommand(intent(ACTION_LOAD_CACHE, extraFileName, "a.dat"), 0, 1);
		second.setCurrentFile("a.dat");
		runStarted();
		assertEquals(Arrays.asList("LOADED"), heard);
		assertTrue(second.isDownloaded(uri));
		assertEquals(path, second.getItemPath(uri));
		assertFalse(second.hasItem("other"));
		second.loadAndMerge("b.dat");
		runStarted();
		assertTrue(second.isDownloaded("other") && second.isDownloaded(uri));
		// After the merge, b.dat itself no longer exists in app storage.
		assertFalse(app.getFileStreamPath("b.dat").exists());
	}

	@Test
	public void withoutAConnectionNothingIsDownloaded()
	{
		// An active Wi-Fi network that is disconnected.
		NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(none);
		AudioCacheService cache = service();
		// download returns false without starting a helper or showing a foreground notification.
		assertFalse(cache.download(base + "song.ogg", false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void aCancelledQueuedDownloadFetchesNothing() throws Exception
	{
		AudioCacheService cache = service();
		String uri = base + "song.ogg";
		cache.downloadFile(uri);
		cache.cancelDownload(uri);
		// The started intents come out in the order sent: the download first, then the cancel.
		Intent download = shadowOf(app).getNextStartedService(), cancel = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// The cancel goes in through onStartCommand before the download is handled, as it would
		// while the download waits in the IntentService queue.
		downloader.onStartCommand(cancel, 0, 1);
		downloader.onHandleIntent(download);
		idle();
		assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).status);
		// accept still null means the server never saw a request.
		assertNull(accept);
		assertFalse(new File(cache.getItemPath(uri)).exists());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
	{
		AudioCacheService cache = service();
		String uri = base + "song.ogg";
		// The download is requested while c.dat is current, and the current file switches to d.dat
		// before it runs; the result must go to c.dat and not into the live map.
		cache.setCurrentFile("c.dat");
		cache.downloadFile(uri);
		cache.setCurrentFile("d.dat");
		runStarted();
		assertTrue(heard.contains("DOWNLOADED"));
		assertFalse(cache.hasItem(uri));
		AudioCacheMap saved = AudioCacheMap.readFrom(app.openFileInput("c.dat"));
		assertTrue(saved.isDownloaded(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
	}

	@Test
	public void pastItsCapacityTheMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception
	{
		List<String> deleted = new ArrayList<>();
		// Capacity 2, with a listener that logs each removed key and whether its file deletion
		// succeeded.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		map.setFlag("used", true);
		File file = new File(map.createTempPath("old"));
		// The parent of the temp path is created here so the file can be made in it.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		map.setPath("old", file.getPath());
		map.setFlag("old", true);
		// Reading "used" makes it more recent than "old", so adding "new" brings the map to three
		// entries and drops "old", the least recent.
		map.getItem("used");
		map.setFlag("new", true);
		// The removal callback is checked only after the main looper is idled.
		idle();
		assertEquals(Arrays.asList("old true"), deleted);
		assertFalse(file.exists());
		assertTrue(map.hasItem("used") && map.hasItem("new") && !map.hasItem("old"));
	}
}
