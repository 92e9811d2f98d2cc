/*
 * Tests three background tasks that hand a TrackInfo to a callback, which stores it in result.
 * await idles the main looper until a result arrives or about ten seconds pass, then clears it for
 * the next run. ShoutcastTask is pointed at a local JDK HttpServer whose reply status and body
 * come from the status and page fields. The two metadata tasks read tags that are faked through
 * ShadowMediaMetadataRetriever.
 */
package com.brameto.lagukoesplusoffline;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileDescriptor;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
	private final AtomicReference<TrackInfo> result = new AtomicReference<>();

	private TrackInfo await() throws InterruptedException
	{
		// The callback runs on the main looper, so each round idles it before checking again; the
		// limit is 1000 rounds of 10 ms.
		for (int i = 0; (i < 1000) && (result.get() == null); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// getAndSet(null) clears the slot, so the next await waits for a fresh answer; a timeout
		// returns null.
		return result.getAndSet(null);
	}

	private int status;
	private String page;

	private TrackInfo shoutcast(String stream, int status, String page) throws Exception
	{
		// Read by the server's handler thread when the request arrives, so they must be set before
		// execute.
		this.status = status;
		this.page = page;
		new ShoutcastTask(result::set).execute(stream);
		return await();
	}

	@Test
	public void shoutcastTaskReadsTheStatsPageOfTheStreamsServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which the stream URL then reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served, while the stream path is "/;stream.mp3". The first assert
		// passes only if the task asks for /7.html on the stream's host and port.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		try
		{
			// The six leading numbers fill the fields in order. Everything after the sixth comma,
			// commas included, becomes the title: "Band - Song, live".
			TrackInfo info = shoutcast(stream, 200, "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
			assertEquals(12, info.currentListeners);
			assertEquals(1, info.streamStatus);
			assertEquals(40, info.peakListeners);
			assertEquals(100, info.maxListeners);
			assertEquals(9, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Band - Song, live", info.getSongTitle());

			// A non-200 status yields the shared empty instance, checked by identity.
			assertSame(TrackInfo.empty(), shoutcast(stream, 404, "12,1,40,100,9,128,Song"));
			// A page without the comma-separated numbers also yields the empty instance.
			assertSame(TrackInfo.empty(), shoutcast(stream, 200, "<html><body>Not a stats page</body></html>"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void assetMetadataTaskReadsTheTagsOfAnAssetAndNoTagsGiveTheEmptyInfo() throws Exception
	{
		// the asset's descriptor differs at each opening; its offset in the package names it
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.ogg");
		DataSource source = DataSource.toDataSource(new FileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");

		// Opening track1 again gives the same start offset, so the task's key "asset@offset"
		// matches the tags added above.
		new AssetMetadataTask(result::set).execute(afd);
		TrackInfo info = await();
		assertEquals("Band", info.artist);
		assertEquals("Tones", info.album);
		assertEquals("2020", info.year);

		new AssetMetadataTask(result::set).execute(RuntimeEnvironment.getApplication().getAssets().openFd("track2.ogg"));
		// track2 sits at another offset with no tags added, so the task reports the empty
		// instance.
		assertSame(TrackInfo.empty(), await());
	}

	@Test
	public void metadataTaskReadsTheTagsOfARemoteTrackOrOfAFile() throws Exception
	{
		// A remote track is keyed by its URL string directly, with no descriptor involved.
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.ogg", METADATA_KEY_ALBUM, "Remote");
		new MetadataTask(result::set).execute("http://127.0.0.1/a.ogg");
		assertEquals("Remote", await().album);

		// Every opened file now maps to the key "file", so any file the task opens reads the
		// "Local" tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "file");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("file"), METADATA_KEY_ARTIST, "Local");
		File file = File.createTempFile("track", ".ogg");
		new MetadataTask(result::set).execute(file.getPath());
		assertEquals("Local", await().artist);
		file.delete();
		new MetadataTask(result::set).execute(file.getPath());
		// Once the temp file is deleted it cannot be opened, and the task falls back to the empty
		// instance.
		assertSame(TrackInfo.empty(), await());
	}
}
