/*
 * Runs an Android service that tracks which remote audio uris are cached on disk for the current
 * cache file, and hands the heavy work to other services: FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader persist and restore maps, and AudioCacheUpdater records
 * downloads into a cache file that is not current. Their results come back as local broadcasts.
 * Four inner receivers catch them, update currentMap, loadingName, savingName and the
 * pending-download set, and re-broadcast them as AudioCache.* events. Maps reach the helper
 * services by file name through the static cacheMaps registry. The timestamps lastChangeTime and
 * lastSaveTime decide whether a save is due. activeDownloads keeps the service in the foreground
 * while downloads started here are still running.
 */
package com.zendelio.music.smratdev;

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

/**
 * Requests arrive through onStartCommand intents or through direct calls on the bound instance.
 * Results of work done in other services arrive asynchronously through the receivers registered in
 * onCreate and removed in onDestroy.
 */
public class AudioCacheService
        extends Service
        implements ConnectionHelper
{
    /**
     * Handles results from AudioCacheLoader. A plain load is acted on only when its file name
     * matches the current file or loadingName. Merge-and-delete results are handled whatever
     * loadingName holds, because they are not tracked by it.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED has two modes. With MERGE_AND_DELETE set, the loaded map is folded into the
            // current one. Otherwise the loaded file becomes the current cache.
            if ("com.zendelio.music.smratdev.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.zendelio.music.smratdev.extra.FILENAME");
                // A missing or empty file name is dropped without a broadcast, and any load in
                // flight stays marked in loadingName.
                if ((fileName != null) && (fileName.length() > 0))
                {
                    if (intent.getBooleanExtra("com.zendelio.music.smratdev.extra.MERGE_AND_DELETE", false))
                    {
                        // If mergeAndDelete refuses, for example because the name is the current
                        // file or no map is registered for it, nothing is broadcast and
                        // loadingName is left as it was.
                        if (AudioCacheService.this.mergeAndDelete(fileName))
                        {
                            // Stamping lastChangeTime makes hasChanged true, so the merged map is
                            // written by the next saveCurrentIfChanged or ONLY_IF_CHANGED save.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.sendLoadedBroadcast(fileName);
                            return;
                        }
                    }
                    else if ((fileName.equals(currentFile)) || (fileName.equals(loadingName)))
                    {
                        // merge=true folds the entries of the map that was current into the loaded
                        // map before it becomes current. If no map is registered for the name,
                        // switchToCache's own loadCache call returns at once, because loadingName
                        // still equals this name.
                        AudioCacheService.this.switchToCache(fileName, true);
                        if (fileName.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.sendLoadedBroadcast(fileName);
                        // Cleared only after the broadcast. Until then loadCache refuses a second
                        // load of the same name, and afterwards the same file can be loaded again.
                        AudioCacheService.this.loadingName = "";
                    }
                }
                return;
            }
            if ("com.zendelio.music.smratdev.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.zendelio.music.smratdev.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingName)))
                {
                    AudioCacheService.this.sendCancelledBroadcast(fileName);
                    AudioCacheService.this.loadingName = "";
                }
                return;
            }
            if ("com.zendelio.music.smratdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.zendelio.music.smratdev.extra.FILENAME");
                if (intent.getBooleanExtra("com.zendelio.music.smratdev.extra.MERGE_AND_DELETE", false))
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingName)))
                {
                    AudioCacheService.this.sendErrorBroadcast();
                    AudioCacheService.this.loadingName = "";
                }
                return;
            }
            if ("com.zendelio.music.smratdev.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.zendelio.music.smratdev.extra.FILENAME");
                if ((!intent.getBooleanExtra("com.zendelio.music.smratdev.extra.MERGE_AND_DELETE", false)) && (fileName != null) && (fileName.equals(AudioCacheService.this.loadingName)))
                {
                    AudioCacheService.this.sendErrorBroadcast();
                    AudioCacheService.this.loadingName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Each of the three outcomes acts only when the name
     * matches savingName. Each then clears the save guard and starts loading any queued nextFile,
     * so a load queued during a save waits until that save ends, whether it succeeded, was
     * cancelled or failed.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zendelio.music.smratdev.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.zendelio.music.smratdev.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingName)))
                {
                    // Recording the save time turns hasChanged false until a later change. For
                    // example, with lastChangeTime 1000 and a save confirmed at 1500, hasChanged
                    // is false; a status change at 1600 makes it true again.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.sendSavedBroadcast(fileName);
                    savingName = "";
                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        // loadCache already clears nextFile when the names match. Clearing it here
                        // as well covers loadCache returning early because the same name is
                        // already loading.
                        AudioCacheService.this.loadCache(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            if ("com.zendelio.music.smratdev.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.zendelio.music.smratdev.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingName)))
                {
                    AudioCacheService.this.sendCancelledBroadcast(fileName);
                    AudioCacheService.this.savingName = "";
                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        AudioCacheService.this.loadCache(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            if ("com.zendelio.music.smratdev.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.zendelio.music.smratdev.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingName)))
                {
                    AudioCacheService.this.sendErrorBroadcast();
                    AudioCacheService.this.savingName = "";
                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        AudioCacheService.this.loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Static registry from cache file name to map. It is created lazily on the first registerMap
     * and outlives any one service instance. ConcurrentHashMap rejects null keys and values, which
     * registerMap and getMap avoid by checking first.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Count of downloads started by download() that have not yet been reported finished. Reaching
     * zero in onDownloadFinished takes the service out of the foreground.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that currentMap belongs to; empty until switchToCache sets it. It is
     * the default name for SAVE_CACHE and LOAD_CACHE, and it is stamped onto each download so
     * results can be matched to the cache they were started for.
     */
    String currentFile = "";
    /**
     * Attached to each map that becomes current. It turns the map's file deletion results into a
     * DELETED broadcast or into an ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean success)
        {
            if (success)
            {
                AudioCacheService.this.sendDeletedBroadcast(uri, path);
                return;
            }
            AudioCacheService.this.sendErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map that all item queries, status changes and new downloads go to. switchToCache and
     * mergeAndDelete replace it, and onDestroy sets it to null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);
    /**
     * When set, it is told about each item status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private ConnectionHelper.StatusListener downloadListener;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each status change reported by the current map stamps lastChangeTime, which marks the map as
     * needing a save. The change is re-broadcast with the status as its enum name and the uri in
     * FILE.
     */
    private ConnectionHelper.StatusListener itemListener = new ConnectionHelper.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zendelio.music.smratdev.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.zendelio.music.smratdev.extra.STATUS", status.name());
            intent.putExtra("com.zendelio.music.smratdev.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (downloadListener != null) {
                downloadListener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * Name of the file whose load is in flight, or empty when there is none. It blocks duplicate
     * loadCache calls and filters loader results.
     */
    private String loadingName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Both timestamps are milliseconds from System.currentTimeMillis and start at 0, so hasChanged
     * is false until the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * File to load once the running save ends. It is cleared when that file is loaded or when a
     * load of it is started.
     */
    private String nextFile = "";
    /**
     * Uris whose download is awaited. The set is null rather than empty when nothing is pending,
     * so each reader checks for null.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or empty. startSave uses it to refuse a second
     * save of the same file, and the saver receiver uses it to match results.
     */
    private String savingName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored. For example,
     * registerMap("a", m) stores m, and registerMap("a", null) then drops it.
     */
    public static void registerMap(String fileName, AudioCacheMap map)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                    return;
                }
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Dropping the set once it empties keeps isPending cheap. addPendingDownload recreates the set
     * on the next add.
     */
    private void removePendingDownload(String uri)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Built once and reused, so download start and PROGRESS updates only change text and progress.
     * Ongoing plus only-alert-once keep the notification from being swiped away or re-alerting on
     * each update. It posts to the "audio_cache" channel that onCreate creates on API 26 and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Stores true under "notfound_" + fileName in the private "AudioCacheService" preferences,
     * which isNotFound reads. apply writes asynchronously, and a null or empty name writes
     * nothing.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * True only when something changed after the last confirmed save. Equal stamps count as
     * unchanged.
     */
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Folds the current map's entries into the map registered under fileName. That map becomes
     * current and is registered under currentFile's name. The source file is then deleted from
     * app-private storage, flagged as not found, and removed from the registry. Returns false,
     * doing nothing, for an empty name, the current file, or a name with no registered map.
     */
    private boolean mergeAndDelete(String fileName)
    {
        if ((fileName == null) || (fileName.length() <= 0) || (fileName.equals(currentFile))) {
            return false;
        }
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            return false;
        }
        if (map != null)
        {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            if ((map != currentMap) && (currentMap != null)) {
                // The copy goes into the loaded map, with the old current map as the source. The
                // old map is then replaced as currentMap.
                map.mergeFrom(currentMap);
            }
            currentMap = map;
            // Registered under the current file's name, not fileName, so saves of the current file
            // pick up the merged map.
            registerMap(currentFile, currentMap);
        }
        // getFileStreamPath resolves against the app's private files directory, which is not the
        // external audio_cache directory set in onCreate.
        File file = getFileStreamPath(fileName);
        if (file.exists())
        {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onComplete(boolean success)
                {
                    // the merged file's deletion result is not reported
                }
            }).execute(file.getAbsolutePath());
        }
        markNotFound(this, fileName);
        // Unregistering fileName lets getMap return null for it afterwards. The same map stays
        // reachable under currentFile.
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            cacheMaps.remove(fileName);
        }
        return true;
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, and for unknown
     * names.
     */
    public static AudioCacheMap getMap(String fileName)
    {
        if ((fileName == null) || (fileName.length() <= 0) || (cacheMaps == null)) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * A name that was never flagged reads as false. An empty name returns false without touching
     * preferences.
     */
    static boolean isNotFound(Context context, String fileName)
    {
        boolean notFound = false;
        if (fileName.length() <= 0) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            notFound = preferences.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }


    /**
     * ArraySet ignores a uri that is already present, so the pending set holds each uri once.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

  /**
   * Decremented for each finished counted download and clamped at zero. For example, with two
   * downloads active, the first finish leaves 1 and does nothing more. The second reaches 0, saves
   * the map if it changed, and removes the foreground notification.
   */
  private void onDownloadFinished() {
    this.activeDownloads -= 1;
    if (this.activeDownloads <= 0) {
      this.activeDownloads = 0;
      saveCurrentIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Takes the text after the last '/', or after the last '\\' when there is no '/'. For example,
   * "/x/a/b.mp3" gives "b.mp3", "C:\\x\\y.mp3" gives "y.mp3", "song.mp3" is returned unchanged,
   * and null gives "".
   */
  private static String baseName(String filePath) {
    if (filePath == null) {
      return "";
    }
    int idx = filePath.lastIndexOf('/');
    if (idx < 0) idx = filePath.lastIndexOf('\\');
    return idx >= 0 ? filePath.substring(idx + 1) : filePath;
  }

  @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a ServiceBinder wrapping this instance, which lets clients call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

  @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first, because every receiver registered below and every broadcast sent by this
        // service goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService("notification");
        ConnectivityHelper.init(this);
        // Sets the static directory shared by AudioCacheMap instances to the app-specific external
        // "audio_cache" folder.
        AudioCacheMap.directory = String.valueOf(getExternalFilesDir("audio_cache"));

        // Channels exist from API 26. Low importance and secret visibility keep the progress quiet
        // and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map is created only if none exists or the current one is EMPTY. The status listener is
        // attached in both cases, so changes stamp lastChangeTime and are broadcast.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = itemListener;

        // Each receiver is registered once per instance and removed in onDestroy. An intent
        // carrying a category matches only filters that list that category, so DEFAULT is added to
        // match senders that set it, as this service's own broadcasts do.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.zendelio.music.smratdev.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zendelio.music.smratdev.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zendelio.music.smratdev.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zendelio.music.smratdev.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zendelio.music.smratdev.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.zendelio.music.smratdev.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zendelio.music.smratdev.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zendelio.music.smratdev.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The save guard starts empty, so no stale name can block startSave.
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.zendelio.music.smratdev.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zendelio.music.smratdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zendelio.music.smratdev.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zendelio.music.smratdev.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // The load guard starts empty, so no stale name can block loadCache.
                loadingName = "";
            }
        }

    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.zendelio.music.smratdev.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.zendelio.music.smratdev.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.zendelio.music.smratdev.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory("android.intent.category.DEFAULT");

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
    }
    }

  @Override
    public void onDestroy() {
    // Receivers are removed first, so no late helper result changes state while the service is
    // being torn down.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // savingName was just cleared, so startSave's duplicate check cannot block this final save.
    // startSave also registers currentMap under currentFile in the static registry.
    saveCurrentIfChanged();

    // The map may still be held in the static registry. Detaching the listeners stops it from
    // calling back into this destroyed service.
    if (currentMap != null) {
      currentMap.statusListener = null;
      currentMap.deleteListener = null;
    }
    currentMap = null;

    super.onDestroy();
  }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

  /**
   * The intent and its action are used without null checks. START_NOT_STICKY: the system does not
   * restart the service after it is killed.
   */
  @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only makes sure the service is running; it does no work.
        if (action.equals("com.zendelio.music.smratdev.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.zendelio.music.smratdev.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zendelio.music.smratdev.extra.FILENAME");
            // Without a FILENAME extra the current file is used. If both are empty, startSave
            // ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save happens only when hasChanged is true. For
            // example, with lastChangeTime 1000 and lastSaveTime 1200, nothing is saved.
            if ((!intent.getBooleanExtra("com.zendelio.music.smratdev.extra.ONLY_IF_CHANGED", false)) || (hasChanged())) {
                saveCache(filename);
            }
        } else if (action.equals("com.zendelio.music.smratdev.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zendelio.music.smratdev.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // loadCache ignores empty names and a name that is already loading.
            loadCache(filename);
        } else if (action.equals("com.zendelio.music.smratdev.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.zendelio.music.smratdev.AudioCache.action.DOWNLOAD")) {
            // The boolean result is dropped here. Callers learn the outcome from ALREADY_IN_CACHE,
            // DOWNLOADING, DOWNLOADED or ERROR broadcasts.
            download(intent.getStringExtra("com.zendelio.music.smratdev.extra.FROM_URI"), intent.getBooleanExtra("com.zendelio.music.smratdev.extra.OVERWRITE", false), intent.getBooleanExtra("com.zendelio.music.smratdev.extra.AUTOPLAY", false), intent.getParcelableExtra("com.zendelio.music.smratdev.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.zendelio.music.smratdev.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.zendelio.music.smratdev.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    /**
     * True only when the current map says the uri is downloaded. hasItem instead asks whether the
     * map knows the uri at all.
     */
    public boolean containsItem(String uri) {
        if (currentMap != null) {
            return currentMap.isDownloaded(uri);
        }
        return false;
    }

  final void sendCancelledBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.zendelio.music.smratdev.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zendelio.music.smratdev.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void sendDownloadedBroadcast(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.zendelio.music.smratdev.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zendelio.music.smratdev.extra.FROM_URI", uri);
    intent.putExtra("com.zendelio.music.smratdev.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The FILE extra is empty, so receivers cannot tie this error to an item. It is used for failed
   * loads, failed saves and download errors that carry no message.
   */
  final void sendErrorBroadcast()
  {
    Intent intent = new Intent();
    intent.setAction("com.zendelio.music.smratdev.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zendelio.music.smratdev.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The error is tied to an item uri and carries a readable message, for example when a cached
   * file cannot be deleted.
   */
  final void sendErrorFor(String uri, String message)
  {
    Intent intent = new Intent();
    intent.setAction("com.zendelio.music.smratdev.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zendelio.music.smratdev.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.zendelio.music.smratdev.extra.FILE", uri);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void sendLoadedBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.zendelio.music.smratdev.AudioCache.broadcast.LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zendelio.music.smratdev.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void sendSavedBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.zendelio.music.smratdev.AudioCache.broadcast.SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zendelio.music.smratdev.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void sendDeletedBroadcast(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.zendelio.music.smratdev.AudioCache.broadcast.DELETED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zendelio.music.smratdev.extra.FROM_URI", uri);
    intent.putExtra("com.zendelio.music.smratdev.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

    /**
     * Called when the last counted download ends and from onDestroy. It writes currentMap under
     * currentFile only when something changed since the last confirmed save.
     */
    private void saveCurrentIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSave(currentFile, currentMap);
        }
    }

    /**
     * The saver receives only the file name, so the map is placed in the static registry under
     * that name first. savingName is set before the start, so repeating the request for the same
     * file returns early until the saver's result clears it. A save for another file replaces
     * savingName.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0) || (map == null)) {
            return;
        }
        if (filename.equals(savingName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        intent.putExtra("com.zendelio.music.smratdev.extra.FILENAME", filename);
        savingName = filename;
        // ContextCompat starts a foreground service on API 26 and later, and a plain service
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Used when a download finishes for a cache file that is no longer current; AudioCacheUpdater
     * records the uri and path in that file. All extras of the given intent are copied first, so
     * AUTOPLAY and AUTOPLAY_INTENT travel along. The three explicit extras then overwrite any
     * same-named ones.
     */
    private void startSetDownloaded(String cacheFilename, String uri, String path, Intent autoplayIntent) {
        if ((cacheFilename == null) || (cacheFilename.isEmpty()) || (uri == null) || (uri.isEmpty()) || (path == null) || (path.isEmpty())) {
            return;
        }
        Intent intent = new Intent("com.zendelio.music.smratdev.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (autoplayIntent != null) {
            intent.putExtras(autoplayIntent.getExtras());
        }
        intent.putExtra("com.zendelio.music.smratdev.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.zendelio.music.smratdev.extra.KEY", uri);
        intent.putExtra("com.zendelio.music.smratdev.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    final void saveCache(String filename) {
        // The current map is always the one written, even when the name differs from currentFile.
        startSave(filename, currentMap);
    }

    final void loadCache(String filename) {
        // A duplicate request for the name already loading is dropped. A different name replaces
        // loadingName, so results for the earlier load stop matching.
        if ((filename == null) || (filename.length() <= 0) || (filename.equals(loadingName))) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zendelio.music.smratdev.extra.FILENAME", filename);
        loadingName = filename;
        // Started as a plain service, unlike the saver and updater, which are started as
        // foreground services.
        startService(intent);
        if (filename.equals(nextFile)) {
            nextFile = "";
        }
    }

    /**
     * Safe to call with a null uri or before any download is pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri));
    }

    /**
     * Like the two setters below, it does nothing once onDestroy has set currentMap to null.
     */
    public void setItemStatus(String uri, CacheItem.CacheState status) {
        if (currentMap != null)
            currentMap.setStatus(uri, status);
  }

    public void setItemProgress(String uri, int progress) {
        if (currentMap != null)
            currentMap.setProgress(uri, progress);
  }

    public void setItemFlag(String uri, boolean hasLocal) {
        if (currentMap != null)
            currentMap.setDownloaded(uri, hasLocal);
  }

    /**
     * With no registered map for the name, a fresh empty map is created, registered and made
     * current, and a load is requested. An existing map gets this service's listeners and, when
     * merge is true, absorbs the old current map. currentFile changes in both cases.
     */
    final void switchToCache(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);

        if (map == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = itemListener;
            registerMap(filename, currentMap);

            // If the name equals loadingName, as when the loader receiver calls this method, the
            // load request is dropped. The fresh empty map then stays current.
            loadCache(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;

            if ((merge) && (currentMap != null) && (map != currentMap)) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }

    currentFile = filename;
  }

    /**
     * Returns true when the uri is already pending or already cached on disk. Returns false for no
     * map, an empty uri or no connectivity. Every download started counts toward activeDownloads
     * and puts the service in the foreground.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before any validation; isPending already returns false for a null uri.
        if (isPending(uri)) {
            return true;
        }

        if ((currentMap == null) || (uri == null) || (uri.length() <= 0)) {
            return false;
        }
        // With overwrite false and a file already on disk, nothing is downloaded. The item is
        // marked READY, ALREADY_IN_CACHE is broadcast and autoplay fires; activeDownloads and the
        // foreground state are left untouched. If the recorded file is missing, control falls
        // through to a fresh download.
        if ((!overwrite) && (currentMap.isDownloaded(uri))) {
            String localPath = currentMap.getPath(uri);

            File file = new File(localPath);
            if (file.exists()) {
                currentMap.setStatus(uri, CacheItem.CacheState.READY);

                Intent cacheIntent = new Intent();
                cacheIntent.setAction("com.zendelio.music.smratdev.AudioCache.broadcast.ALREADY_IN_CACHE");
                cacheIntent.addCategory("android.intent.category.DEFAULT");
                cacheIntent.putExtra("com.zendelio.music.smratdev.extra.FROM_URI", uri);
                cacheIntent.putExtra("com.zendelio.music.smratdev.extra.TO_PATH", localPath);
                localBroadcastManager.sendBroadcast(cacheIntent);
                if ((autoplay) && (autoplayIntent != null)) {
                    try {
                        // A cancelled PendingIntent is ignored, so a stale autoplay target does
                        // not stop the method from returning true.
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }
                return true;
            }
        }
        // Without connectivity it returns false before any state changes, so nothing becomes
        // pending or counted.
        if (!ConnectivityHelper.isAvailable()) {
            return false;
        }

        // The content text is reset to empty because the shared builder may still hold the
        // previous file's name from a PROGRESS update.
        Notification notification = getNotificationBuilder().setContentText("").build();

        // Counted before entering the foreground. The matching decrement comes from the downloader
        // or updater receivers through onDownloadFinished.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);

        currentMap.setStatus(uri, CacheItem.CacheState.QUEUED);
        File directory = new File(currentMap.getDirectory());
        // mkdirs does nothing when the directory exists, and its result is not checked.
        directory.mkdirs();
        // The new file name is stored before getPath is read, so TO_PATH points at the freshly
        // generated name.
        String filename = currentMap.generateFileName(uri);
        currentMap.setFileName(uri, filename);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.zendelio.music.smratdev.extra.FROM_URI", uri);
        intent.putExtra("com.zendelio.music.smratdev.extra.TO_PATH", currentMap.getPath(uri));
        intent.putExtra("com.zendelio.music.smratdev.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.zendelio.music.smratdev.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file current now. FileDownloaderReceiver compares this
        // tag with currentFile to tell whether the result still belongs to the current map.
        intent.putExtra("com.zendelio.music.smratdev.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.zendelio.music.smratdev.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.zendelio.music.smratdev.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
    intent.putExtra("com.zendelio.music.smratdev.extra.OVERWRITE", false);

    ArrayList<String> unacceptable = new ArrayList<String>();
    unacceptable.add("text/html");
    intent.putStringArrayListExtra("com.zendelio.music.smratdev.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);

        // The uri becomes pending only after the downloader is started. Until then a second call
        // would pass isPending and start it again.
        addPendingDownload(uri);
        return true;
    }

    public boolean download(String uri) {
        return download(uri, false, false, null);
    }

    public boolean hasItem(String uri) {
        if (currentMap != null) {
            return currentMap.contains(uri);
        }
        return false;
    }

    /**
     * Returns false for no map, an empty uri, no connectivity, or an item not marked downloaded.
     * Otherwise it returns true. When the file exists, deletion runs asynchronously and its
     * callback reports the outcome. A recorded file that is already gone is just unflagged
     * synchronously. An empty recorded path changes nothing.
     */
    public boolean deleteCached(final String uri) {
        if ((currentMap == null) || (uri == null) || (uri.length() <= 0) || (!ConnectivityHelper.isAvailable())) {
            return false;
        }
        if (currentMap.isDownloaded(uri)) {
            final String localPath = currentMap.getPath(uri);
            if ((localPath != null) && (localPath.length() > 0)) {
                File file = new File(localPath);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean success)
                        {
                            // The callback reads currentMap when the task completes, so it updates
                            // whichever map is current at that time. On success the item stays
                            // known but is marked not downloaded and READY.
                            if (success)
                            {
                                currentMap.setDownloaded(uri, false);
                                currentMap.setStatus(uri, CacheItem.CacheState.READY);
                                sendDeletedBroadcast(uri, localPath);
                                return;
                            }
                            sendErrorFor(uri, getString(R.string.unable_to_delete_file, localPath));
                        }
                    }).execute(localPath);
                    return true;
                }
                // The file is already gone, so only the flag and status are reset, and no DELETED
                // broadcast is sent.
                currentMap.setDownloaded(uri, false);
                currentMap.setStatus(uri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

  /**
   * Falls back to CacheItem.empty() after onDestroy; getItemPath falls back to an empty string.
   */
  public CacheItem getItem(String uri) {
    if (currentMap != null) {
      return currentMap.getItem(uri);
    }
    return CacheItem.empty();
  }

    public String getItemPath(String uri) {
        if (currentMap != null) {
            return currentMap.getPath(uri);
        }
        return "";
    }

  /**
   * Handles AudioCacheUpdater results from startSetDownloaded. SAVED fires autoplay if requested
   * and broadcasts DOWNLOADED. It also ends the counted download when the uri was still pending,
   * for example when the download started while another file was current and the current map never
   * knew the uri.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.zendelio.music.smratdev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String uri = intent.getStringExtra("com.zendelio.music.smratdev.extra.KEY");
        if ((uri != null) && (uri.length() > 0))
        {
          String path = intent.getStringExtra("com.zendelio.music.smratdev.extra.PATH");
          if (intent.getBooleanExtra("com.zendelio.music.smratdev.extra.AUTOPLAY", false))
          {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zendelio.music.smratdev.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException ignored)
              {
              }
          }
          // Only a pending uri is counted down, so a uri that FileDownloaderReceiver already
          // finished is broadcast without touching activeDownloads.
          if (isPending(uri))
          {
            removePendingDownload(uri);
            AudioCacheService.this.sendDownloadedBroadcast(uri, path);
            onDownloadFinished();
            return;
          }
          AudioCacheService.this.sendDownloadedBroadcast(uri, path);
        }
        return;
      }
      // Cancellation and error only release a download that is still pending, and neither one
      // broadcasts anything.
      if ("com.zendelio.music.smratdev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.zendelio.music.smratdev.extra.KEY");
        if ((uri != null) && (uri.length() > 0) && (isPending(uri)))
        {
          removePendingDownload(uri);
          onDownloadFinished();
        }
        return;
      }
      if ("com.zendelio.music.smratdev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.zendelio.music.smratdev.extra.KEY");
        if ((uri != null) && (uri.length() > 0) && (isPending(uri)))
        {
          removePendingDownload(uri);
          onDownloadFinished();
        }
      }
    }
  }
  /**
   * Handles FileDownloader results. Each branch acts on currentMap only when the download was
   * tagged with the current file or the current map already contains the uri. A DOWNLOADED result
   * tagged with another cache file is also handed to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fileName = intent.getStringExtra("com.zendelio.music.smratdev.extra.AUDIO_CACHE_FILENAME");
      // change = 1 means this result ends a counted download. It drops to 0 only for a result
      // tagged with another file whose uri is no longer pending, so activeDownloads is not
      // decremented for a download it does not count.
      int change = 1;
      final boolean isCurrentCache;

      if ((fileName != null) && (fileName.equals(currentFile))) {
        isCurrentCache = true;
      }
      else
      {
        isCurrentCache = false;
      }

      if ("com.zendelio.music.smratdev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String uri = intent.getStringExtra("com.zendelio.music.smratdev.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          // The uri may be known to the current map even when the download was tagged with another
          // file, for example after a merge.
          if ((isCurrentCache) || (currentMap.contains(uri)))
          {
            String path = intent.getStringExtra("com.zendelio.music.smratdev.extra.TO_PATH");
            currentMap.setDownloaded(uri, true);
            currentMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra("com.zendelio.music.smratdev.extra.AUTOPLAY", false))
            {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.zendelio.music.smratdev.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null)
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
            if ((!isCurrentCache) && (!AudioCacheService.this.isPending(uri)))
              change = 0;
            removePendingDownload(uri);

            sendDownloadedBroadcast(uri, path);
          // For the current file, onDownloadFinished runs even if the uri was not pending. The
          // clamp at zero keeps the counter from going negative.
          if (change != 0) {
            onDownloadFinished();
          }
          }
          // Runs whether or not the block above ran, so the file the download was tagged with also
          // records it.
          if (!isCurrentCache)
          {
            String path = intent.getStringExtra("com.zendelio.music.smratdev.extra.TO_PATH");
            startSetDownloaded(fileName, uri, path, intent);
          }
        }
      } else if ("com.zendelio.music.smratdev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
          final String uri = intent.getStringExtra("com.zendelio.music.smratdev.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          if ((isCurrentCache) || (currentMap.contains(uri)))
          {
              final String path = intent.getStringExtra("com.zendelio.music.smratdev.extra.TO_PATH");
              currentMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
              // Marks the uri pending even when this service did not start it, without
              // incrementing activeDownloads. Later results will then release it.
              addPendingDownload(uri);
              Intent downloadingIntent = new Intent();
              downloadingIntent.setAction("com.zendelio.music.smratdev.AudioCache.broadcast.DOWNLOADING");
              downloadingIntent.addCategory("android.intent.category.DEFAULT");
              downloadingIntent.putExtra("com.zendelio.music.smratdev.extra.FROM_URI", uri);
              downloadingIntent.putExtra("com.zendelio.music.smratdev.extra.TO_PATH", path);
              localBroadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      } else if ("com.zendelio.music.smratdev.FileDownloader.broadcast.PROGRESS".equals(action)) {
          final String uri = intent.getStringExtra("com.zendelio.music.smratdev.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {

          if ((isCurrentCache) || (currentMap.contains(uri)))
          {
              long progressBytes = intent.getLongExtra("com.zendelio.music.smratdev.extra.PROGRESS_BYTES", 0L);
              long totalBytes = intent.getLongExtra("com.zendelio.music.smratdev.extra.TOTAL_BYTES", 0L);
              String toPath = intent.getStringExtra("com.zendelio.music.smratdev.extra.TO_PATH");
              // The notification text shows only the target file's base name. For example,
              // "/x/audio_cache/a.mp3" shows "a.mp3".
              String filename = toPath != null ? AudioCacheService.baseName(toPath) : "";

            NotificationCompat.Builder builder = getNotificationBuilder();
            // Uses totalBytes as the maximum and progressBytes as the current value, both cast to
            // int. A missing TOTAL_BYTES extra defaults to 0.
            Notification notification = builder.setContentText(filename).
                setProgress((int)totalBytes, (int)progressBytes, false).build();
            // Uses the same id as startForeground, so each update replaces the foreground
            // notification instead of adding another.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.zendelio.music.smratdev.FileDownloader.broadcast.CANCELLED".equals(action)) {
          final String uri = intent.getStringExtra("com.zendelio.music.smratdev.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {

          if ((isCurrentCache) || (currentMap.contains(uri)))
          {
              currentMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
              // A download for the current file is treated as pending even if it is not in the
              // set. onDownloadFinished then runs, and its clamp at zero absorbs any extra
              // decrement.
              boolean wasPending = (isCurrentCache) || (AudioCacheService.this.isPending(uri));
              if (wasPending)
              {
                  removePendingDownload(uri);
                  onDownloadFinished();
              }
          }
        }
      } else if ("com.zendelio.music.smratdev.FileDownloader.broadcast.ERROR".equals(action)) {
          final String uri = intent.getStringExtra("com.zendelio.music.smratdev.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {

          if ((isCurrentCache) || (currentMap.contains(uri)))
          {
              currentMap.setStatus(uri, CacheItem.CacheState.ERROR);
              String error = intent.getStringExtra("com.zendelio.music.smratdev.extra.ERROR_MESSAGE");
            // A non-empty message is forwarded with the uri in FILE. Otherwise the generic error
            // without a file is sent.
            if ((error != null) && (error.length() > 0)) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.zendelio.music.smratdev.AudioCache.broadcast.ERROR");
              errorIntent.addCategory("android.intent.category.DEFAULT");
              errorIntent.putExtra("com.zendelio.music.smratdev.extra.ERROR_MESSAGE", error);
              errorIntent.putExtra("com.zendelio.music.smratdev.extra.FILE", uri);
              localBroadcastManager.sendBroadcast(errorIntent);
            } else {
              sendErrorBroadcast();
            }
              boolean wasPending = (isCurrentCache) || (AudioCacheService.this.isPending(uri));
            if (wasPending)
            {
                removePendingDownload(uri);
                onDownloadFinished();
              }
          }
        }
      }
    }
  }
}
