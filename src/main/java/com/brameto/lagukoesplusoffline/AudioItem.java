package com.brameto.lagukoesplusoffline;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable
{
	/** Where a track comes from; the names, in lower case, are the values of the track-types arrays. */
	public enum Type
	{
		ASSET,
		FILE,
		STREAM,
		LIVE;

		public boolean isLiveStream()
		{
			return this == LIVE;
		}

		/** The type named by a track-types entry; an unknown name is taken as an asset. */
		public static Type fromName(String name)
		{
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public String title;
	/** A stream url, an asset name relative to the playlist's folder, or a file path. */
	public String uri;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean isSame(AudioItem a, AudioItem b)
	{
		return (a == b) || ((a != null) && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other)
	{
		return (other != null) && (type == other.type) && uri.equals(other.uri);
	}

	public boolean isRemote()
	{
		return (type == Type.STREAM) || (type == Type.LIVE);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/** Only a remote track that isn't live can be downloaded into the audio cache. */
	public boolean isCacheable()
	{
		return type == Type.STREAM;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
