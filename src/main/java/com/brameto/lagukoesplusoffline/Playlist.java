package com.brameto.lagukoesplusoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor on the current one. Indices are always positions in
 * the item list; with ShuffleMode.SHUFFLE only the order in which next() and previous() visit
 * them changes.
 */
public class Playlist
{
	private static final String TAG = "Playlist";

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum UpdateMode
	{
		AUTOMATIC
	}

	/** MANUAL: the user asked for another track. AUTOMATIC: the current track completed. */
	public enum AdvanceMode
	{
		MANUAL,
		AUTOMATIC
	}

	public String id;
	public String name;
	public String description;
	public String source;
	public String category;
	public String settings;
	public String image;
	public String extras;
	/** The asset sub-folder the item uris are relative to; null or "" for the assets root. */
	public String folder;
	public String ownerClassName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public UpdateMode updateMode = UpdateMode.AUTOMATIC;
	public AudioService.State playerState = AudioService.State.Stopped;
	/** The current index, -1 for none. */
	public int position = -1;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Item indices in shuffled order; made by shuffle(), used only in ShuffleMode.SHUFFLE. */
	private int[] shuffleOrder;

	Playlist()
	{
	}

	/** True when a track of the lists needs the playlist manager to fetch it, i.e. it is remote. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesRes);
		final String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++)
		{
			final AudioItem.Type type = AudioItem.Type.fromName(types[i]);
			if (new AudioItem(files[i], "", "", type).isRemote() || files[i].contains("://"))
			{
				return true;
			}
		}
		return false;
	}

	public static void trace()
	{
		Log.d(TAG, "trace", new Throwable());
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		final AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return position;
	}

	public void setCurrentIndex(int index)
	{
		position = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(position);
	}

	public boolean isCurrent(int index)
	{
		return isValidIndex(index) && (index == position);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: the same id, whatever its items and cursor. */
	public boolean isSameAs(Playlist other)
	{
		return (other == this) || ((other != null) && (id != null) && id.equals(other.id));
	}

	/** The same playlist with the same items and the same current track. */
	public boolean isEqualTo(Playlist other)
	{
		return isSameAs(other) && hasSameItems(other) && (position == other.position);
	}

	public boolean hasSameItems(Playlist other)
	{
		if ((other == null) || (other.items.size() != items.size()))
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameAs(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/** Makes a new play order that starts at the current track, so that track stays current. */
	public void shuffle()
	{
		final List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
		{
			if (i != position)
			{
				order.add(i);
			}
		}
		Collections.shuffle(order);
		if (isValidIndex(position))
		{
			order.add(0, position);
		}
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++)
		{
			shuffleOrder[i] = order.get(i);
		}
	}

	/**
	 * AUTOMATIC: ONE_TRACK stays on the current track, ALL_TRACKS wraps at the end, OFF stops there.
	 * MANUAL: always moves on, wrapping at the end unless repeat is OFF. Returns false, leaving the
	 * cursor, when there is no track to move to.
	 */
	public boolean next(AdvanceMode mode)
	{
		if (items.isEmpty())
		{
			return false;
		}
		if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(position))
		{
			return true;
		}
		int step = orderStep(position) + 1;
		if (step == items.size())
		{
			final boolean wrap = (mode == AdvanceMode.AUTOMATIC) ?
				(repeatMode == RepeatMode.ALL_TRACKS) : (repeatMode != RepeatMode.OFF);
			if (!wrap)
			{
				return false;
			}
			step = 0;
		}
		position = itemAt(step);
		return true;
	}

	/** Moves back one track, to the last one from the first unless repeat is OFF. */
	public boolean previous()
	{
		int step = orderStep(position);
		if (step < 0)
		{
			return false;
		}
		if (step == 0)
		{
			if (repeatMode == RepeatMode.OFF)
			{
				return false;
			}
			step = items.size();
		}
		position = itemAt(step - 1);
		return true;
	}

	private boolean isShuffled()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			return false;
		}
		if ((shuffleOrder == null) || (shuffleOrder.length != items.size()))
		{
			shuffle();
		}
		return true;
	}

	/** The place of an item index in the play order, -1 for none. */
	private int orderStep(int index)
	{
		if (!isValidIndex(index))
		{
			return -1;
		}
		if (isShuffled())
		{
			for (int i = 0; i < shuffleOrder.length; i++)
			{
				if (shuffleOrder[i] == index)
				{
					return i;
				}
			}
		}
		return index;
	}

	private int itemAt(int step)
	{
		return isShuffled() ? shuffleOrder[step] : step;
	}

	/**
	 * Builds a playlist from track lists. It may be cancelled from another thread while tracks are
	 * added; build() then returns null.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		public String name;
		public String description;
		public String source;
		public String category;
		public String settings;
		public String image;
		public String extras;
		public String folder;
		public String ownerClassName;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public int position = -1;

		private final String idPrefix;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

		/** The playlist gets an id made from the package and its name. */
		public PlaylistBuilder(Context context)
		{
			idPrefix = context.getPackageName() + "/";
		}

		public PlaylistBuilder(String id, String name)
		{
			idPrefix = "";
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/** The arrays run in parallel; a type is an AudioItem.Type name such as "asset". */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == PlaylistFile.State.PENDING)
			{
				state = PlaylistFile.State.RUNNING;
			}
			for (int i = 0; (i < files.length) && (state != PlaylistFile.State.CANCELLED); i++)
			{
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
			}
			return this;
		}

		public Playlist build()
		{
			if (state == PlaylistFile.State.CANCELLED)
			{
				return null;
			}
			final Playlist playlist = new Playlist();
			playlist.id = (id != null) ? id : idPrefix + name;
			playlist.name = name;
			playlist.description = description;
			playlist.source = source;
			playlist.category = category;
			playlist.settings = settings;
			playlist.image = image;
			playlist.extras = extras;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.updateMode = updateMode;
			playlist.items.addAll(items);
			playlist.position = playlist.isValidIndex(position) ? position : -1;
			state = PlaylistFile.State.DONE;
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistFile.State.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistFile.State.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistFile.State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistFile.State.CANCELLED;
		}
	}

	/**
	 * A playlist kept as a JSON file in the app's files directory, with the time it was saved.
	 * Setting state to CANCELLED from another thread stops a load.
	 */
	public static class PlaylistFile
	{
		/** Also the state of a PlaylistBuilder. */
		public enum State
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile State state = State.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads the file and its timestamp; the playlist itself is read by getPlaylist(). */
		public void load(Context context, String filename) throws IOException
		{
			if (!begin())
			{
				return;
			}
			final InputStream in = context.openFileInput(filename);
			try
			{
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int count;
				while (((count = in.read(buffer)) != -1) && (state != State.CANCELLED))
				{
					bytes.write(buffer, 0, count);
				}
				if (state == State.CANCELLED)
				{
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				finish(State.DONE);
			}
			catch (JSONException e)
			{
				finish(State.FAILED);
				throw new IOException(filename + " is not a playlist file", e);
			}
			finally
			{
				in.close();
			}
		}

		public Playlist getPlaylist(Context context) throws IOException
		{
			if ((playlist == null) && (json != null))
			{
				try
				{
					playlist = fromJson(json.getJSONObject("playlist"));
				}
				catch (JSONException e)
				{
					finish(State.FAILED);
					throw new IOException("unreadable playlist", e);
				}
			}
			return playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			begin();
			try
			{
				final long now = System.currentTimeMillis();
				final JSONObject file = new JSONObject();
				file.put("timestamp", now);
				file.put("playlist", toJson(playlist));
				final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(file.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				timestamp = now;
				finish(State.DONE);
			}
			catch (JSONException e)
			{
				finish(State.FAILED);
				throw new IOException("unwritable playlist", e);
			}
			catch (IOException e)
			{
				finish(State.FAILED);
				throw e;
			}
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == State.FAILED;
		}

		/** False when cancelled before starting. */
		private synchronized boolean begin()
		{
			if (state == State.CANCELLED)
			{
				return false;
			}
			state = State.RUNNING;
			return true;
		}

		/** A cancel that came in meanwhile is kept. */
		private synchronized void finish(State end)
		{
			if (state != State.CANCELLED)
			{
				state = end;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			final JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("description", playlist.description);
			json.put("source", playlist.source);
			json.put("category", playlist.category);
			json.put("settings", playlist.settings);
			json.put("image", playlist.image);
			json.put("extras", playlist.extras);
			json.put("folder", playlist.folder);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("updateMode", playlist.updateMode.name());
			json.put("position", playlist.position);
			final JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				final JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("type", item.type.name());
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				items.put(track);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			final Playlist playlist = new Playlist();
			playlist.id = text(json, "id");
			playlist.name = text(json, "name");
			playlist.description = text(json, "description");
			playlist.source = text(json, "source");
			playlist.category = text(json, "category");
			playlist.settings = text(json, "settings");
			playlist.image = text(json, "image");
			playlist.extras = text(json, "extras");
			playlist.folder = text(json, "folder");
			playlist.ownerClassName = text(json, "ownerClassName");
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
			final JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				final JSONObject track = items.getJSONObject(i);
				final AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
					text(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
				item.artist = text(track, "artist");
				item.album = text(track, "album");
				item.year = text(track, "year");
				playlist.items.add(item);
			}
			playlist.position = json.getInt("position");
			return playlist;
		}

		private static String text(JSONObject json, String key) throws JSONException
		{
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
