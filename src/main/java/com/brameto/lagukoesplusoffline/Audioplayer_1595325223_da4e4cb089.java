/*
 * Shows a track's tags in a dialog once its data has loaded on a background thread. onCreate opens
 * progress dialog 3 and starts a thread that runs TrackDataLoader on the intent's item; results
 * return through TrackDataListener and postTrackData, which move them to the main thread via the
 * handler. pendingItem acts as the guard: a result or error is shown only while pendingItem is
 * still the loading item, and cancelling dialog 3, destroying the screen or showing the info sets
 * it to null. Both the tag path and the fallback path fill the info fields, build the description,
 * then show dialog 2, whose onPrepareDialog copies the fields into its view.
 */
package com.brameto.lagukoesplusoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The second audio screen: shows the track info of the AudioItem it is started with (extra EXTRA_AUDIO_ITEM).
 * Dialog 3 shows while the track's data loads in the background, dialog 2 shows the info.
 */
public class Audioplayer_1595325223_da4e4cb089 extends AppCompatActivity {
	public static final String EXTRA_AUDIO_ITEM =
		"com.brameto.lagukoesplusoffline.Audioplayer_1595325223_da4e4cb089.extra.AUDIO_ITEM";

	/**
	 * Every post from the loading thread lands here, so pendingItem is read and written on the
	 * main thread only.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	// the item whose data is loading; null once its info is shown or the loading was cancelled
	private AudioItem pendingItem;
	private View trackInfoView;
	String trackErrorMessage;
	boolean showingTrackInfo;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;
	private String infoDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AudioItem item = getIntent().getParcelableExtra(EXTRA_AUDIO_ITEM);
		// Set before the thread starts, so the guard is in place before any result can arrive.
		pendingItem = item;
		showDialog(3);
		final TrackDataLoader loader = new TrackDataLoader(getApplicationContext(),
			new TrackDataListener(this, item));
		new Thread(() -> {
			// A false return means the load failed; the toast is still posted through the guard,
			// so a cancelled load shows nothing.
			if (!loader.load(item)) {
				handler.post(() -> {
					if (pendingItem == item) {
						new ErrorToastRunnable(this).run();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// a load still running shows nothing on a screen that is gone
		pendingItem = null;
		super.onDestroy();
	}

	// called on the loading thread
	static void postTrackData(Audioplayer_1595325223_da4e4cb089 activity, AudioItem item, TrackData trackData) {
		activity.handler.post(() -> {
			// Compared by identity: a result for a load that was cancelled, or that ended after
			// onDestroy, is dropped here.
			if (activity.pendingItem != item) {
				return;
			}
			TrackInfo info = trackData.info;
			// TrackInfo.empty() is compared by reference; a track with none of the three tags
			// takes the fallback path, which shows only the title and location.
			if ((info != null) && (info != TrackInfo.empty())) {
				new TrackInfoListener(activity, item).onTrackInfoReady(info);
			}
			else {
				new FallbackInfoRunnable(activity, item).run();
			}
		});
	}

	static void clearPendingItem(Audioplayer_1595325223_da4e4cb089 activity) {
		activity.pendingItem = null;
	}

	// the description section holds the comment, then the location on a line of its own
	static void updateDescription(Audioplayer_1595325223_da4e4cb089 activity) {
		// With comment "live" and location "song.mp3" this gives "live", a line separator, then
		// "song.mp3"; an empty comment gives "song.mp3" alone.
		activity.infoDescription = (activity.infoComment.length() > 0) ?
			activity.infoComment + System.getProperty("line.separator") + activity.infoLocation : activity.infoLocation;
	}

	static void scrollTrackInfoToTop(Audioplayer_1595325223_da4e4cb089 activity) {
		if (activity.trackInfoView != null) {
			activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:       // track info
				// Kept so onPrepareDialog and scrollTrackInfoToTop can reach the views; it stays
				// null until dialog 2 is first created, which is why scrollTrackInfoToTop checks
				// it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
					.setOnCancelListener(dialog -> showingTrackInfo = false)
					.create();
			case 3:       // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Nulling the guard makes late results drop; removeDialog discards this dialog so
				// a later showDialog(3) builds a new one.
				progressDialog.setOnCancelListener(dialog -> {
					pendingItem = null;
					removeDialog(3);
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs before every showing of dialog 2, so fields set just before showDialog(2) are what
		// appear; the shoutcast section always gets null and so stays hidden.
		if (id == 2) {
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			titleView.setText(((infoTitle != null) && (infoTitle.length() > 0)) ?
				infoTitle : getString(R.string.track_has_no_title));
			setSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
			setSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
			setSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
			setSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
			setSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
		}
	}

	// a section shows only when it has text
	private void setSection(int headingId, int lineId, int textId, String text) {
		// Heading, divider line and text share one visibility, so a null or empty value hides the
		// whole section.
		int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	static final class TrackDataListener implements TrackDataLoader.Listener {
		final Audioplayer_1595325223_da4e4cb089 outer;
		final AudioItem item;

		TrackDataListener(Audioplayer_1595325223_da4e4cb089 activity, AudioItem audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void onTrackDataLoaded(TrackData trackData) {
			postTrackData(this.outer, item, trackData);
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 store the message; any other code returns with
			// trackErrorMessage unchanged.
			if (code != -3) {
				if (code != -1)
					return;

			}
			this.outer.trackErrorMessage = message;

		}

	}

	static final class TrackInfoListener implements TrackInfoTask.Listener {
		final Audioplayer_1595325223_da4e4cb089 outer;
		final AudioItem item;

		TrackInfoListener(Audioplayer_1595325223_da4e4cb089 activity, AudioItem audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfoReady(TrackInfo trackInfo) {
			// dialog shown while fetching track info
			this.outer.removeDialog(3);
			// Clearing the guard marks the load as finished, so any further post for this item is
			// ignored.
			clearPendingItem(this.outer);
			this.outer.infoTitle = item.title;
			if (trackInfo != null) {
				this.outer.infoArtist = trackInfo.artist;
				this.outer.infoAlbum = trackInfo.album;
				this.outer.infoYear = trackInfo.year;
			} else {
				// Empty strings make setSection hide the artist, album and year sections.
				this.outer.infoArtist = "";
				this.outer.infoAlbum = "";
				this.outer.infoYear = "";
			}
			// The comment is always empty on this path, so the description section holds only the
			// item's uri.
			this.outer.infoComment = "";
			this.outer.infoLocation = item.uri;
			updateDescription(this.outer);
			this.outer.showingTrackInfo = true;
			scrollTrackInfoToTop(this.outer);
			// track info dialog
			this.outer.showDialog(2);
		}

	}

	static final class FallbackInfoRunnable
			implements Runnable {
		final Audioplayer_1595325223_da4e4cb089 outer;
		final AudioItem item;

		FallbackInfoRunnable(Audioplayer_1595325223_da4e4cb089 activity, AudioItem audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			// dialog shown while fetching track info
			this.outer.removeDialog(3);
			clearPendingItem(this.outer);
			// Has effect only when dialog 2 was created by an earlier showing; on the first one
			// trackInfoView is still null.
			scrollTrackInfoToTop(this.outer);
			this.outer.infoTitle = item.title;
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
			this.outer.infoComment = "";
			this.outer.infoLocation = item.uri;
			updateDescription(this.outer);
			this.outer.showingTrackInfo = true;
			// track info dialog
			this.outer.showDialog(2);
		}
	}

	static final class ErrorToastRunnable
			implements Runnable {
		final Audioplayer_1595325223_da4e4cb089 outer;

		ErrorToastRunnable(Audioplayer_1595325223_da4e4cb089 activity) {
			this.outer = activity;
		}

		@Override
		public final void run() {
			// dialog shown while fetching track info
			this.outer.removeDialog(3);
			// The progress dialog is removed first; no info dialog follows, so the toast is the
			// only result the user sees.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
