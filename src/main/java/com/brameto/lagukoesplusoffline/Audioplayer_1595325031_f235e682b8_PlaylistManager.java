/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, and reports the
 * outcome through local broadcasts and a status string kept in SharedPreferences. A load reads a
 * file through Playlist.PlaylistFile, rejects it when it is older than a maximum age, and on
 * success hands the playlist to AudioService and stores it in the static current playlist. An
 * expand rebuilds the current playlist with a Playlist.PlaylistBuilder fed from four string-array
 * resources, then may save the result. A cancel is acted on in onStartCommand on the main thread:
 * it raises a flag and cancels any running loader or builder, which the worker checks afterwards.
 * Other components poll progress through the static readStatus helpers.
 */
package com.brameto.lagukoesplusoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595325031_f235e682b8_PlaylistManager extends IntentService {

   
    /**
     * Every action and broadcast string below is built by appending to this prefix.
     */
    public static String getActionPrefix() {
        return "com.brameto.lagukoesplusoffline.Audioplayer_1595325031_f235e682b8.PlaylistManager.";
    }

  
    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL is also intercepted in onStartCommand
     * before it is queued.
     */
    public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
   
    public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    
    public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";

    
    public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

  
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION =
            getActionPrefix()+"broadcast.PLAYLIST_LOADED";

    
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

   
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
            getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

    
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            getActionPrefix()+"broadcast.PLAYLIST_SAVED";

   
    private static final String ERROR_BROADCAST_ACTION =
            getActionPrefix()+"broadcast.ERROR";

    /**
     * Preferences file that holds the one persisted status entry, under STATUS_KEY.
     */
    private static final String PREFERENCES_NAME =
            "com.brameto.lagukoesplusoffline.Audioplayer_1595325031_f235e682b8.PlaylistManager";

  
    /**
     * Intent extra keys use a different prefix from getActionPrefix and are shared by request and
     * broadcast intents.
     */
    public static final String FILENAME = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.FILENAME";
   
    /**
     * Read as a long; 0 or less disables the age check, and a missing extra defaults to 86400000
     * ms, one day.
     */
    public static final String MAX_AGE_MILLISECS = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    
    /**
     * Resource ids of string arrays read during an expand; a missing extra gives 0.
     */
    public static final String FILES_RES_ID = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.FILES_RES_ID";

    
    public static final String TITLES_RES_ID = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.TITLES_RES_ID";

  
    public static final String DESCRIPTIONS_RES_ID = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String TRACK_TYPES_RES_ID = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    
    public static final String PLAYLIST_ID = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.PLAYLIST_ID";

    
    public static final String STATUS = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.STATUS";

 
    /**
     * Boolean extra; the expanded playlist is only saved when FILENAME is also not the empty
     * string.
     */
    public static final String SAVE_AFTER_EXPANDING = "com.brameto.lagukoesplusoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";

    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read by the worker after loading or before
     * expanding.
     */
    private volatile boolean cancelled = false;

    /**
     * Holds the file object for both loading and saving, which is why onDestroy checks the status
     * before cancelling it.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistBuilder expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; set by the loaded and expanded broadcasts
     * and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

 
    /**
     * A max age of 0 turns off the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595325031_f235e682b8_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     *   default constructor
     */
    public Audioplayer_1595325031_f235e682b8_PlaylistManager() {
        super("Audioplayer_1595325031_f235e682b8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, where every
        // broadcast needs it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches a load or expand
        // that the worker thread is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id requests a stop even while other intents are still
                // queued.
                stopSelf();
            }
        }
       
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
 
    @Override
    public void onDestroy() {
        // A save in progress is left running because its loader is writing the file; only a
        // pending or running load is marked cancelled.
        if (!PlaylistStatus.SAVING.equals(status)) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
   
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

                final Playlist playlist;
                // A missing or empty filename fails at once; the error broadcast then carries no
                // FILENAME extra when it is null.
                if (filename == null || "".equals(filename)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = load(filename, maxAge);
                    // Any cancellation takes precedence over the result, so a cancelled run sends
                    // an error broadcast even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoadedPlaylist(playlist, filename);
                        } else {
                            // The STATUS extra tells receivers why: load leaves it at STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the static current playlist; with none, an error broadcast
                // goes out with neither filename nor id.
                final Playlist playlist = getCurrentPlaylist();

                final Playlist expandedPlaylist;
                boolean savePlaylist = false;

                if (playlist == null) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistID = playlist.id;

                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);

                    // A null filename passes this test too, and save then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
                        savePlaylist = true;
                    }

                    // A cancel that arrived before building starts ends the intent here, without
                    // building anything.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder keeps the id and name, and the next lines copy
                                // description, repeat, shuffle and position so the expanded
                                // playlist keeps those settings.
                                this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (this.expander != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    this.expander.description = playlist.description;
                                    this.expander.repeatMode = playlist.repeatMode;
                                    this.expander.shuffleMode = playlist.shuffleMode;
                                    this.expander.position = playlist.position;

                                    expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // A builder cancelled during addTracks or build is reported as cancelled,
                    // whatever build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told first, then the broadcast replaces the current
                        // playlist, then the optional save moves the status on to SAVING and SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpandedPlaylist(expandedPlaylist);
                        if (savePlaylist) {
                            save(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; save itself sends the success or error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME);

                save(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Intentionally empty
            }
        }
    }

    /**
     * Returns the playlist only when the file was read and is fresh; every other outcome returns
     * null and leaves its reason in status.
     */
    private Playlist load(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel it from the main thread.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before reading, so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load leaves the status at LOADING; the caller finds the cancel
                // through loader.isCancelled.
                if (loader.isCancelled() || loader.isFailed()) {
                    // playlist will be null; a failure is an error
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;

                    // With maxAge 86400000 and a file stamped 90000000 ms ago, age exceeds maxAge
                    // and the result is STALE; a timestamp in the future gives a negative age,
                    // also STALE.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void save(Playlist playlist, String filename) {
        // Null playlist, null filename or empty filename are refused before any file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; with status at SAVING, onDestroy will not cancel this
            // write.
            this.loader = new Playlist.PlaylistFile(playlist);
            try {
                if (loader == null) {
                    //Nothing to do
                } else {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step so readStatus in other components sees the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * Sets the static current playlist before sending, so receivers calling getCurrentPlaylist get
     * the new one.
     */
    private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcastIntent.putExtra(FILENAME, filename);
            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum name is sent as a string extra.
        broadcastIntent.putExtra(STATUS, status.name());
        broadcastIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = expandedPlaylist;

            broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra comes from the field, so callers set the status before calling this; null
     * filename or id extras are omitted.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Returns UNKNOWN when no entry exists; writeStatus stores status.name(), which valueOf maps
     * back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored by the time setStatus
                // returns on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so the answer does not depend on this service instance being
     * alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code choose the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
