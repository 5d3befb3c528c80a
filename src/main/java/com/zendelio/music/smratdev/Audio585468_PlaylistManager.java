/*
 * Runs playlist load, expand and save commands one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A static currentPlaylist links the commands: a
 * load sets it, an expand reads it and replaces it with the expanded result, and a save writes it
 * to a private file. Each step records a PlaylistManagerStatus in private SharedPreferences, so
 * other components can poll it through readStatus and the is… helpers. Cancel requests act at once
 * in onStartCommand on the main thread, even while the worker is busy. They do this by setting
 * volatile fields that the worker checks after loading or expanding.
 */
package com.zendelio.music.smratdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zendelio.music.smratdev.Playlist.PlaylistExpander;
import com.zendelio.music.smratdev.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static com.zendelio.music.smratdev.PlaylistManagerStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio585468_PlaylistManager extends IntentService {

    public static String getPrefix() {
        return pkgTag + ".";
    }

    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


   /** A static helper method to create an Intent to handle
    * the {@value #ACTION_LOAD} action.
    *
    * @return An Intent that can be passed to
    * {@link android.content.Context#startService(android.content.Intent)}.
    */
    static Intent createLoadIntent(final Context ctx
            , final String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would fall back to one day.
        Intent i = new Intent(
                ACTION_LOAD
                , null
                , ctx
                , Audio585468_PlaylistManager.class);
        i.putExtra(
                extraTag + "FILENAME"
                , filename);
        i.putExtra(
                extraTag + "MAX_AGE_MILLISECS"
                ,0L
                );
        return i;
    }

    /**
     * Returns null on cancel, on a FAILED loader, on a stale file or on an I/O error; on success
     * it sets FRESH and hands the playlist to AudioService before returning it. On cancel or
     * FAILED the status is not changed here, so it stays LOADING.
     */
    private Playlist loadPlaylist(
            final String filename
            , final long maxAgeMillis
    ) {
        Playlist newPlaylist = null;
        loader = new PlaylistFile();  // Set first so that a cancel request can reach it.
        if ( loader != null ) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // file's age.
                long now     = System.currentTimeMillis();
                    loader.load(
                            this
                            ,filename
                    );
                if (loader.isCancelled()
                        || ( loader.state == PlaylistFile.State.FAILED ))
                    return null;
                // A negative age (saved time in the future) also counts as stale: with
                // maxAgeMillis 86,400,000 ms, a file saved two days earlier has an age of
                // 172,800,000 ms and yields STALE.
                long fileAgeMillis = now - loader.savedAtMillis;
                if ( ( maxAgeMillis > 0 )
                        && ((fileAgeMillis < 0)
                        || (fileAgeMillis > maxAgeMillis)) ) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }
                newPlaylist = new Playlist(
                        loader
                        , this
                )
                ;
                setStatus(
                        PlaylistManagerStatus.FRESH
                );
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch ( FileNotFoundException fnf ) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        } else {
            return null;
        }

        return newPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistManagerStatus readStatus(final ContextWrapper ctx) {
        PlaylistManagerStatus result = UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(
                pkgTag
                , Context.MODE_PRIVATE
        );
        if ( ( settings != null )
                && settings.contains("STATUS") )
            result = PlaylistManagerStatus.valueOf(
                    settings.getString(
                            "STATUS"
                            , UNKNOWN.name()
                    )
            );

        return result;
    }

    static boolean isLoading(final ContextWrapper ctx) {
        PlaylistManagerStatus psm = readStatus(ctx);
        // EXPANDING counts both as loading here and as saving-or-expanding below.
        return (  psm == PlaylistManagerStatus.LOADING ) || ( psm == PlaylistManagerStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistManagerStatus psm = readStatus(ctx);
        return (  psm == PlaylistManagerStatus.SAVING ) || ( psm == PlaylistManagerStatus.EXPANDING );
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return (  readStatus(ctx) == PlaylistManagerStatus.EXPANDING ) ;
    }

    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it.
     */
    private volatile PlaylistManagerStatus status = UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set it is never cleared, so any later load or expand handled by the same instance is
     * also reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio585468_PlaylistManager() {
        super("Audio585468_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to private app storage under filename, replacing any existing file. A
     * null playlist or a null or empty name yields ERROR_SAVING and an error broadcast without
     * touching the disk; success yields SAVED and a PLAYLIST_SAVED broadcast carrying the
     * filename.
     */
    private void savePlaylist(
            final Playlist thePlaylist
            , final String filename
    ) {
        if (  ( thePlaylist  == null )
                || ( filename == null )
                || (   "".equals(filename)) ) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);
        loader = new PlaylistFile(thePlaylist);
        if ( loader != null ) {

            try {
                // Set before the file is opened, so a cancel or onDestroy during the write sees
                // the loader in its SAVING state.
                loader.state = PlaylistFile.State.SAVING;
                DataOutputStream os = null;
                try {
                    os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    loader.write(os);
                    loader.state = PlaylistFile.State.DONE;
                } catch (IOException e) {
                    loader.state = PlaylistFile.State.FAILED;
                    throw e;
                }
                finally {
                    // Flush sits in a try with close in the finally, so the stream is closed even
                    // if flushing fails; an exception from either still reaches the outer catch.
                    if ( os != null ) {
                        try {
                            os.flush();
                        } finally {
                            os.close();
                        }
                    }
                }
                setStatus(PlaylistManagerStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(extraTag + "FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ee) {
                ee.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The extra carries the current status name, so each caller sets the failure status first, as
     * every call site here does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraTag + "STATUS", status.name());
        if ( filename != null )
            broadcastIntent.putExtra(extraTag + "FILENAME", filename);
        if ( playlistId != null )
            broadcastIntent.putExtra(extraTag + "PLAYLIST_ID" , playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);

    }

    private void setStatus(PlaylistManagerStatus status_) {
        status = status_;
        SharedPreferences settings = getSharedPreferences(
                  pkgTag
                , Context.MODE_PRIVATE
        );
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString(
                        "STATUS"
                        , status_.name()
                );
                // commit writes synchronously, so a readStatus on another thread sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so a write in progress
        // continues; a load in progress is marked, and a pending or running expander is cancelled.
        if ( ( status != SAVING )
                && (loader != null)
                && (  ( loader.state == PlaylistFile.State.LOADING )
                || ( loader.state == PlaylistFile.State.SAVING )) ) {
            loader.state = PlaylistFile.State.CANCELLED;
        }
        if ( ( expander != null )
                && (  ( expander.state == PlaylistExpander.State.PENDING )
                || ( expander.state == PlaylistExpander.State.RUNNING )) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(
                        extraTag + "FILENAME"
                );
                // Falls back to one day when the extra is missing; intents from createLoadIntent
                // carry 0, which disables the age check.
                final long maxAgeMillis = intent.getLongExtra(
                        extraTag + "MAX_AGE_MILLISECS"
                        , TimeUnit.DAYS.toMillis(1)
                );
                final Playlist newPlaylist;

                // Rejected before any file access, with ERROR_LOADING in the error broadcast.
                if ( "".equals(filename)
                        || ( filename == null ) ) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                newPlaylist = loadPlaylist(
                    filename
                    , maxAgeMillis
                );

                // Cancellation outranks a result: a playlist that finished loading is then not
                // stored in currentPlaylist, although loadPlaylist has already passed it to
                // AudioService.
                if ( ( cancelled )
                        || ( ( ( loader  != null )
                           && loader.isCancelled()
                        ) )
                        || ( ( ( expander != null )
                           && expander.isCancelled()
                        ) )
                ) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if ( newPlaylist != null ) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(extraTag + "FILENAME", filename);
                        if ( newPlaylist != null )
                            broadcastIntent.putExtra(extraTag + "PLAYLIST_ID", newPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                    // The status extra gives the reason, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader ended FAILED.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(extraTag + "STATUS", status.name());
                    broadcastIntent.putExtra(extraTag + "FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            }  else if ( ACTION_EXPAND.equals(action) ) {
                Playlist playlistToExpand;
                setStatus(EXPANDING);
                // Expansion works on whatever the last load or expand left in currentPlaylist; if
                // that is null, the outer else reports ERROR_EXPANDING.
                playlistToExpand = currentPlaylist;
                if ( playlistToExpand != null ) {
                    final String id = playlistToExpand.playlistId
                            , filename
                    ;
                    // Each id names a string array resource, and all four must be supplied, since
                    // 0 is not a valid resource id for getStringArray.
                    final int filesResId = intent.getIntExtra(
                            extraTag + "FILES_RES_ID"
                            , 0
                    ),
                            titlesResId = intent.getIntExtra(
                                    extraTag + "TITLES_RES_ID"
                                    , 0
                            ),
                            descriptionsResId = intent.getIntExtra(
                                    extraTag + "DESCRIPTIONS_RES_ID"
                                    , 0
                            ),
                            trackTypesResId = intent.getIntExtra(
                                    extraTag + "TRACK_TYPES_RES_ID"
                                    , 0
                            );
                    filename = intent.getStringExtra(
                            extraTag + "FILENAME"
                    );
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and rejects it with ERROR_SAVING; only an empty name skips the save.
                    boolean saveAfterExpand = !(  ""      .equals     (filename) )
                            && intent.getBooleanExtra(
                            extraTag + "SAVE_AFTER_EXPANDING"
                            , false
                    );
                    Playlist newPlaylist = null;

                    if ( cancelled ) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                    } else {
                        if ( playlistToExpand != null ) {
                            Resources res = this.getResources();
                            if ( res != null ) {
                                expander = new PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.title);  // Set first so that a cancel request can reach it.
                                if ( expander != null ) {
                                    final String[] 
                                		  files = res.getStringArray(filesResId)
                                        , titles = res.getStringArray(titlesResId)
                                        , descriptions = res.getStringArray(descriptionsResId)
                                        , trackTypes = res.getStringArray(trackTypesResId)
                                    ;
                                    // Copies the current index, repeat, shuffle and position of
                                    // the old playlist onto the expander before it builds the new
                                    // one.
                                    expander.currentIndex = playlistToExpand.currentIndex;
                                    expander.repeat = playlistToExpand.repeatMode;
                                    expander.shuffle = playlistToExpand.shuffleMode;
                                    expander.position = playlistToExpand.position;

                                    newPlaylist = expander
                                            .expand(
                                                    files
                                                    , titles
                                                    , descriptions
                                                    , trackTypes
                                            ).build();


                                }
                            }
                        }


                    }
                    // A cancel that arrives during expansion outranks the built playlist, which is
                    // then discarded.
                    if ( (  expander != null )
                            && ( expander.isCancelled() ) ) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if ( newPlaylist != null ) {
                            setStatus(EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            if ( newPlaylist != null )
                                broadcastIntent.putExtra(extraTag + "PLAYLIST_ID", newPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);


                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, so listeners hear of the playlist before it is on disk.
                            if (saveAfterExpand)
                                savePlaylist(
                                        newPlaylist
                                        , filename
                                );

                        } else if ( !cancelled ) {  // A cancel found before expanding is reported above.
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }



                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }  else if ( ACTION_SAVE.equals(action) ) {
                Playlist playlistFromMemory;
                // SAVING is set here and again inside savePlaylist, which also handles a null
                // currentPlaylist.
                setStatus(SAVING);
                playlistFromMemory = currentPlaylist;
                savePlaylist(
                        playlistFromMemory
                        , intent.getStringExtra(extraTag + "FILENAME")
                );

            } else if ( ACTION_CANCEL.equals(action) ) {  // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * IntentService calls this on the main thread for every start request. A cancel sets the flag,
     * marks any loader and expander, and calls stopSelf. The cancel intent is still queued through
     * super and ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( ( intent != null )
                && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if ( loader != null )
                loader.state = PlaylistFile.State.CANCELLED;
            if ( expander != null )
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Prefixes every action and broadcast name and also names the SharedPreferences file that
     * holds the status.
     */
    private final static String pkgTag = "com.zendelio.music.smratdev.Audio585468.PlaylistManager";

    /**
     * Prefix for every intent extra key, both in requests and in broadcasts.
     */
    private final static String extraTag = "com.zendelio.music.smratdev.PlaylistManager.extra.";

    /** Command to load the playlist from disk. */
    private final static String ACTION_LOAD = pkgTag + ".action.LOAD";

    /** Command to save the present playlist to disk.
     * The output file name is defined by the extra value.
    */
    private final static String ACTION_SAVE = pkgTag + ".action.SAVE";

    /** Command to expand the present playlist.  */
    private final static String ACTION_EXPAND = pkgTag + ".action.EXPAND";

    /** Command to cancel loading, expanding or saving. */
    private final static String ACTION_CANCEL = pkgTag + ".action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in the same app process get them.
     */
    private final static String PLAYLIST_LOADED = pkgTag + ".broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED = pkgTag + ".broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_EXPANDED = pkgTag + ".broadcast.PLAYLIST_EXPANDED";
    private final static String PLAYLIST_SAVED = pkgTag + ".broadcast.PLAYLIST_SAVED";
    private final static String PLAYLIST_MANAGER_ERROR = pkgTag + ".broadcast.ERROR";

}
