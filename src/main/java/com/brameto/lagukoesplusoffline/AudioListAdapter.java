/*
 * A Playlist supplies the row count, the titles and which index is current; setPlaylist swaps it
 * and rebinds every row. The click and context-menu listeners are made once per holder. They read
 * the holder's adapter position when the tap or long press happens, so a row that has moved since
 * it was bound still reports its current index.
 */
package com.brameto.lagukoesplusoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, each from the row layout with the track's title in R.id.title; the
 * current track's title is bold. A tap selects the track, a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	public interface TrackSelectListener {
		void onTrackSelected(int index);
	}

	public interface TrackMenuListener {
		void populateTrackMenu(ContextMenu contextMenu, int index);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;

		ViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.title);
		}
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener selectListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; the list is then empty and getItem gives null.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, which also moves the bold title to the new playlist's current
		// track.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		// Both a missing playlist and an out-of-range index give null rather than an exception;
		// onBindViewHolder shows an empty title for null.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			return playlist.getItem(index);
		}
		return null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int index = holder.getAdapterPosition();
				// NO_POSITION means the holder was removed or its position awaits a layout pass;
				// the tap is then dropped instead of being reported with a stale index.
				if (index != RecyclerView.NO_POSITION) {
					selectListener.onTrackSelected(index);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				int index = holder.getAdapterPosition();
				// Same guard as the tap: with no position, the menu is left unpopulated.
				if (index != RecyclerView.NO_POSITION) {
					menuListener.populateTrackMenu(menu, index);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.titleView.setText((item != null) ? item.title : "");
		// Boldness is decided only at bind time, so it changes only when rows are rebound, as
		// after setPlaylist.
		boolean current = (playlist != null) && playlist.isCurrent(position);
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}
}
