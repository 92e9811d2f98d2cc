/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. Each status change goes both into a volatile field and into private shared
 * preferences, so the static helpers can query progress from other components. The static
 * currentPlaylist is shared: load and expand results replace it, and expand and save read it, so a
 * playlist must be loaded or set before either runs. Cancel intents are handled on the main thread
 * in onStartCommand, which sets flags that the worker checks after each long step.
 */
package com.brameto.lagukoesplusoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595325223_da4e4cb089_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string begins with getActionPrefix(), so all intents this service
     * sends or accepts share one namespace.
     */
    private static final String ACTION_LOAD = Audioplayer_1595325223_da4e4cb089_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Audioplayer_1595325223_da4e4cb089_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Audioplayer_1595325223_da4e4cb089_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Audioplayer_1595325223_da4e4cb089_PlaylistManager.getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = Audioplayer_1595325223_da4e4cb089_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1595325223_da4e4cb089_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Audioplayer_1595325223_da4e4cb089_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1595325223_da4e4cb089_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = Audioplayer_1595325223_da4e4cb089_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name, so receivers can tell why an error or not-loaded broadcast
     * was sent.
     */
    private static final String EXTRA_STATUS = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREFS_NAME = "com.brameto.lagukoesplusoffline.Audioplayer_1595325223_da4e4cb089.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Set on the main thread and read on the worker thread, hence volatile; nothing in this class
     * sets it back to false, so every later load or expand handled by the same instance reports a
     * cancel.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the loader or saver currently in use; each load or save replaces it, and
     * onStartCommand and onDestroy mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Kept after an expansion finishes, so the cancel checks in onHandleIntent and onDestroy still
     * see the last builder.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last value passed to setStatus; error and not-loaded broadcasts report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance of the service and by the static getter and
     * setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that loads a playlist from disk without checking its age.
     *
     * @param context     The application's environment
     * @param strFileName The file name of the new playlist
     */

    static Intent createLoadIntent(Context context, String strFileName)
    {
        // Explicit intent aimed at this service class, so only this service receives ACTION_LOAD.
        Intent intent = new Intent(Audioplayer_1595325223_da4e4cb089_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1595325223_da4e4cb089_PlaylistManager.class);
        intent.putExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_FILENAME, strFileName);
        // Zero switches off the age check in loadPlaylist; without this extra, onHandleIntent
        // would use its one-day default.
        intent.putExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from disk
     *
     * @param strFileName The file name of the new playlist
     * @param maxAgeMillis  The maximum age in milliseconds that the playlist may have before
     *                    it is considered stale; zero or less disables the check
     * @return The loaded playlist, or null
     */
    private Playlist loadPlaylist(String strFileName, long maxAgeMillis)
    {
        // Stays null on every path except a fresh load; the caller uses the status and cancel
        // flags to tell those paths apart.
        Playlist playlist = null;
        // Stored in the field rather than a local so that a cancel on the main thread can mark
        // this loader while load() runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                long ageMillis;
                // The time is taken before load(), so the time spent opening the file does not
                // count toward the playlist's age.
                long nowInMillisecs = System.currentTimeMillis();
                playlistFile.load(this, strFileName);
                // If the loader was cancelled, no status is set here and null is returned; the
                // caller reports the cancel. A failure without an exception is an error.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    // Example: with maxAgeMillis 3600000 and a file timestamp 7200000 ms before
                    // now, ageMillis is 7200000, which is more than the limit, so the playlist is
                    // STALE.
                    ageMillis = nowInMillisecs - playlistFile.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale
                    // whenever the check is on.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        // The playlist is built only when it is fresh; status is FRESH before
                        // AudioService is told about the new playlist.
                        playlist = playlistFile.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistFile.isFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnf)
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and Java rejects a subclass catch after its superclass.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the current status of this playlist manager.
     *
     * @param context     The application's environment
     *
     * @return A member of the {@link PlaylistStatus} enum
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(Audioplayer_1595325223_da4e4cb089_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        // The stored string is the enum name written by writeStatus, so it maps back through
        // valueOf; it reflects the last write by any instance, even after the service has stopped.
        if (settings != null && settings.contains(Audioplayer_1595325223_da4e4cb089_PlaylistManager.PREFS_KEY_STATUS))
            retVal = PlaylistStatus.valueOf(settings.getString(Audioplayer_1595325223_da4e4cb089_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return retVal;
    }

    public Audioplayer_1595325223_da4e4cb089_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1595325223_da4e4cb089_PlaylistManager");
    }

    /**
     * The action string prefix used to identify a PlaylistManager-targeted {@link Intent}
     *
     * @return The prefix
     */
    public static String getActionPrefix()
    {
        return "com.brameto.lagukoesplusoffline.Audioplayer_1595325223_da4e4cb089.PlaylistManager.";
    }

    /**
     * Sets the value of the current playlist
     *
     * @param pl The current playlist
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        // Expand and save both act on this value; if it is null when their intents arrive, they
        // end with ERROR_EXPANDING or ERROR_SAVING.
        currentPlaylist = pl;
    }

    /**
     * Saves {@code playlist} to disk at the location specified by {@code fileName}
     *
     * @param playlist The current playlist
     * @param fileName The storage location where the playlist will be written
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist or a null or empty file name skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            // SAVING is set before the write so that onDestroy sees it and does not cancel the
            // file while it is being saved.
            this.setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;
            try
            {
                playlistFile.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendSavedBroadcast(fileName);
                // A successful save returns here, so the error lines below run only on bad input
                // or an IOException.
                return;
            } catch (IOException ioex)
            {
                ioex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist id is passed, so the error broadcast carries only the status and, if
        // present, the file name.
        this.sendErrorBroadcast(fileName, null);
    }

    /**
     * Returns the playlist being managed by this service
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status rather than the field, so callers outside the service can use
        // it.
        return Audioplayer_1595325223_da4e4cb089_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean retVal = false;
        PlaylistStatus status = Audioplayer_1595325223_da4e4cb089_PlaylistManager.readStatus(context);
        // True while either long operation is running, going by the last persisted status.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            retVal = true;
        return retVal;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean retVal = false;
        PlaylistStatus status = Audioplayer_1595325223_da4e4cb089_PlaylistManager.readStatus(context);
        // Expanding is included because an expansion can end in a save.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            retVal = true;
        return retVal;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every send method uses this broadcaster, so broadcasts may only be sent after onCreate;
        // onHandleIntent always runs after it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the file is left to finish; otherwise a pending or running loader is
        // marked cancelled.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning()))
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = null;
        if (intent != null)
        {
            action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier intent.
            if (Audioplayer_1595325223_da4e4cb089_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.playlistFile != null)
                    this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }
        // The cancel intent is still passed to super and so is queued; onHandleIntent treats it as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = null;
        String strFileName = null;
        if (intent != null)
        {
            action = intent.getAction();

            if (Audioplayer_1595325223_da4e4cb089_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so that isLoadingOrExpanding is true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                strFileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (strFileName == null || "".equals(strFileName))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(strFileName, null);
                }
                else
                {
                    Playlist newPlaylist = this.loadPlaylist(strFileName, maxAgeMillis);
                    // Cancellation is checked after loading, because the main thread may have
                    // cancelled the loader while load() or getPlaylist() was running.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        // A cancel takes precedence over any result, so a playlist loaded just
                        // before the cancel is dropped without a broadcast.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(strFileName, null);
                    }
                    else if (newPlaylist == null)
                    {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status name in the
                        // extras tells receivers which one.
                        Intent outIntent = new Intent();
                        outIntent.setAction(Audioplayer_1595325223_da4e4cb089_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_STATUS, status.name());
                        outIntent.putExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_FILENAME, strFileName);
                        this.broadcaster.sendBroadcast(outIntent);
                    }
                    else
                        sendLoadedBroadcast(newPlaylist, strFileName);
                }
            }

            else if (Audioplayer_1595325223_da4e4cb089_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                // EXPANDING is persisted so that isExpanding and the other helpers report it while
                // the tracks are built.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audioplayer_1595325223_da4e4cb089_PlaylistManager.getCurrentPlaylist();
                if (playlist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                }
                else
                {
                    boolean saveAfterExpanding = false;
                    // The id is captured early so that every later error broadcast can name the
                    // playlist.
                    String playlistId = playlist.id;
                    // The four resource IDs are read with 0 as the value when an extra is absent.
                    int intFilesResId = intent.getIntExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int intTitlesResId = intent.getIntExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int intDescriptionsResId = intent.getIntExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int intTrackTypesResId = intent.getIntExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outFile = intent.getStringExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_FILENAME);
                    // A null file name passes this test; if saving was requested, savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(outFile))
                        saveAfterExpanding = intent.getBooleanExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the build starts returns at once and leaves the
                    // expander field untouched.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The builder keeps the current playlist's id and name, and the lines
                            // below copy its other metadata, so the expanded playlist keeps the
                            // same identity; it is stored in the field so that a cancel can reach
                            // it.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.expander != null)
                            {
                                final String[] expTitles, expFiles, expDescriptions, expTrackTypes;
                                // The four arrays are passed to addTracks in the order files,
                                // titles, descriptions, track types.
                                expFiles = resources.getStringArray(intFilesResId);
                                expTitles = resources.getStringArray(intTitlesResId);
                                expDescriptions = resources.getStringArray(intDescriptionsResId);
                                expTrackTypes = resources.getStringArray(intTrackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.image = playlist.image;
                                this.expander.ownerClassName = playlist.ownerClassName;
                                this.expander.extras = playlist.extras;
                                expandedPlaylist = (this.expander.addTracks(expFiles, expTitles, expDescriptions, expTrackTypes)).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancel during addTracks() is reported as
                    // cancelled even if a playlist was built.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    }
                    else
                    {
                        // The order here is status EXPANDED, AudioService notified, broadcast
                        // sent, then the optional save, so the status only moves to SAVING or
                        // SAVED after EXPANDED.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // This broadcast also replaces currentPlaylist with the expanded playlist.
                        this.sendExpandedBroadcast(expandedPlaylist);
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, outFile);
                    }
                }
            }
            else if (Audioplayer_1595325223_da4e4cb089_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
            else if (Audioplayer_1595325223_da4e4cb089_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again on a valid save; with no current playlist it goes
                // straight to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1595325223_da4e4cb089_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_FILENAME));
            }
        }
        return;
    }

    /**
     * Broadcasts the {@link #BROADCAST_PLAYLIST_EXPANDED} intent for the given {@link Playlist}
     *
     * @param playlist The playlist to be broadcasted
     */
    private void sendExpandedBroadcast(Playlist playlist)
    {
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (playlist == null)
            return;
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1595325223_da4e4cb089_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Later expand and save requests now act on the expanded playlist.
        currentPlaylist = playlist;
        intent.putExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the {@link #BROADCAST_ERROR} intent with the current status
     *
     * @param fileName The name of the file about which this status broadcast is given
     * @param playlistId The identifier of the playlist involved in the error
     */
    private void sendErrorBroadcast(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1595325223_da4e4cb089_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included, and receivers read it to tell a cancel from a failure;
        // the file name and id are added only when they are non-null.
        intent.putExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fileName != null)
            intent.putExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the {@link #BROADCAST_PLAYLIST_LOADED} intent for the given {@link Playlist}
     *
     * @param playlist The playlist to be broadcasted
     * @param fileName The file from which the playlist was loaded
     */
    private void sendLoadedBroadcast(Playlist playlist, String fileName)
    {
        if (playlist == null)
            return;
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1595325223_da4e4cb089_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getCurrentPlaylist gets the loaded
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent only after a successful save and carries only the file name; there is no status extra.
     */
    private void sendSavedBroadcast(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1595325223_da4e4cb089_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1595325223_da4e4cb089_PlaylistManager.EXTRA_FILENAME, fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus statusValue)
    {
        // The field serves the broadcasts on this instance, while the persisted copy serves the
        // static query helpers.
        this.status = statusValue;
        writeStatus(PREFS_KEY_STATUS, statusValue);
    }

    private void writeStatus(String name, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(name, value.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }
}
