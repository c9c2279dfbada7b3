/*
 * Keeps an in-memory map of downloaded audio items for whichever cache file is current, and drives
 * the worker services FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by
 * starting them with intents and reacting to their local broadcasts. Callers bind or send action
 * intents; each started download raises a foreground notification counted in activeDownloads and
 * is tracked in pendingDownloads until a downloaded, cancelled or error broadcast ends it, and the
 * last one to end saves the cache and drops the notification. Status changes on the current map
 * flow through statusListener, which stamps lastChangeTime and rebroadcasts, so saves can be
 * skipped when lastSaveTime is newer. A static filename-to-map registry carries maps between this
 * service and the saver and loader, which receive only a filename; switching files registers and
 * saves the old map before adopting, loading or merging the new one.
 */
package com.garvovio.asia.fullbass;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public accessors from AudioCacheManager all delegate to currentCache and fall back to an empty
 * string, false, null or an empty item when it is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Name of the save now running; startSaver refuses a second save under the same name, and the
     * saver receiver acts only on broadcasts whose filename matches it before resetting it to "".
     */
    private String savingFile;

    /**
     * Registry shared by every instance and by code that reaches it through the static methods;
     * created lazily by putCacheMap, and because ConcurrentHashMap rejects null keys and values, a
     * null map is turned into a removal rather than stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Capacity given to new cache maps
    static int getCacheCapacity() {
        // Every map this service creates, in the field initializer, switchToFile and onCreate,
        // gets this same capacity.
        return 1024;
    }

    /**
     * Name whose map is currentCache; the empty starting value tells setCurrentFile that no
     * earlier file needs saving on the first switch.
     */
    private String currentFile = "";
    /**
     * Last name handed to the loader, used by loadFile to drop a repeated request while that load
     * is outstanding; the loader receiver resets it once the load for that name is loaded,
     * cancelled or fails.
     */
    private String loadingFile;
    /**
     * When non-empty, the saver receiver loads this name after the running save ends; loadFile and
     * the loaded branch clear it once that name has been started or loaded.
     */
    private String queuedFile = "";

    /**
     * Each receiver field is created and registered once in onCreate and unregistered and nulled
     * in onDestroy, so a non-null value means it is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When set, receives each status change after the local broadcast has been sent.
     */
    private StatusListener clientListener;

    /**
     * Obtained in onCreate; every broadcast this service sends or listens for goes through it, so
     * they stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Both times are System.currentTimeMillis values; for example a change stamped at 5000 after a
     * save confirmed at 4000 makes hasUnsavedChanges true, while a change at 3000 does not.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Declared before currentCache because field initializers run in textual order, so the
     * listener is already built when the first map is constructed with it. It turns a map's delete
     * result into either a DELETED broadcast or an error broadcast carrying the localized message
     * with the path.
     */
    private AudioCacheMap.FileDeleteListener evictionListener =
        new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(
                        uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced in onCreate if it is null or the EMPTY sentinel, and nulled in onDestroy; the
     * status listener is attached there, not here.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(
        getCacheCapacity(), evictionListener);

    /**
     * Stamps lastChangeTime before broadcasting, so any status change on an attached map marks the
     * cache as needing a save.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged (String uri, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastOnChange(uri, status);

            if (clientListener != null) {
                clientListener.onStatusChanged(uri, status);
            }
        }
    };

    private NotificationManager notificationManager;
    /**
     * Incremented once per download that reaches the downloader and decremented by the terminal
     * broadcast handlers; it is clamped at zero, and reaching zero saves changes and removes the
     * foreground notification.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to the downloader and not yet finished; set back to null whenever the last entry
     * is removed, which is why isPendingDownload checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Reuses one notification id, so a second download replaces the foreground notification
     * instead of adding another, while the counter still records both downloads.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Empty or null names are ignored; a null map removes the entry for that name instead of
     * storing it.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything was ever registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Writes a flag named "notfound_" plus the filename into the private preferences file that
     * loadIfPresent reads, so a file that was missing or already merged is not loaded again; for
     * example "a.cache" is stored under "notfound_a.cache".
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Built once and reused, so content text and progress from earlier calls stay until
     * overwritten; the channel id matches the channel onCreate creates on Android O and later, and
     * the ongoing flag keeps the user from swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily and holds each URI once, so a second add of the same URI leaves it
     * unchanged.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory() {
        String cacheDirectory = "";
        if (currentCache != null) {
            cacheDirectory = currentCache.getCacheDirectory();
        }
        return cacheDirectory;
    }

    /**
     * This and the following setters forward to the current map and do nothing when there is none.
     */
    public final void setItemSize(String filename, int bytes) {
        if (currentCache != null) {
            currentCache.setSize(filename, bytes);
        }
    }

    public final void setItemSizeAndStatus(
            String filename, int bytes, CacheItem.ItemStatus status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(filename, bytes, status);
        }
    }

    public final void setItemStatus(String filename, CacheItem.ItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(filename, status);
        }
    }

    public final void setItemFlag(String filename, boolean flag) {
        if (currentCache != null) {
            currentCache.setCached(filename, flag);
        }
    }

    /**
     * Saves the current map under whatever name is given, which the SAVE_CACHE action can make
     * differ from currentFile.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Registers the map under the name before starting the saver, because the intent carries only
     * the filename. A save under a different name replaces savingFile, so later broadcasts for the
     * earlier name no longer match and the saver receiver ignores them.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
            !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.garvovio.asia.fullbass.extra.FILENAME", filename);
            savingFile = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips the save when nothing has changed since the last confirmed save.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * Equal timestamps count as saved, so a change stamped in the same millisecond as the save
     * confirmation is not reported.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A name equal to loadingFile is dropped so the same file is not loaded twice at once; unlike
     * the saver, the loader is started as an ordinary service.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garvovio.asia.fullbass.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Requires a non-null filename. When a file was already current, its map is registered and
     * saved first, and the switch then adopts the target without merging; when no file was current
     * yet, for example currentFile "" with a registered map for "b", the entries gathered so far
     * are merged into b's map.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (!filename.equals(currentFile)) {
                    boolean switchMaps = true;
                    if (currentFile != null && currentFile.length() > 0) {
                        switchMaps = false;
                        putCacheMap(currentFile, currentCache);
                        saveCache(currentFile);
                    }
                    switchToFile(filename, switchMaps);
                }
            }
            else {
                switchToFile(filename, false);
            }
        }
    }

    /**
     * Without a registered map for the name, a fresh empty map is made current and registered and
     * the file is loaded, with the loaded data arriving later through the loader receiver. With
     * one, listeners are attached, the old current map is merged in only when asked, and the
     * registered map becomes current; in both cases currentFile is updated.
     */
    private void switchToFile(String filename, boolean mapMerge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(getCacheCapacity(), evictionListener);
            currentCache.statusListener = statusListener;
            putCacheMap(filename, currentCache);
            loadFile(filename);
        }
        else {
            cacheMap.deleteListener = evictionListener;
            cacheMap.statusListener = statusListener;
            if (mapMerge && currentCache != null && cacheMap != currentCache) {
                cacheMap.merge(currentCache);
            }
            currentCache = cacheMap;
        }
        currentFile = filename;
    }

    /**
     * Despite its name, fileExists ends true whenever loading should be skipped: an empty name, a
     * stored not-found flag, or a name that is already current.
     */
    public final void loadIfPresent(String filename) {
        boolean fileExists = filename.length() == 0;
        if (!fileExists) {
            // Check if loading previously failed on this file
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                fileExists = sharedPreferences.getBoolean(
                        "notfound_" + filename, false);
            }
        }
        if (!fileExists) {
            // If not then check if we already have the filename
            fileExists = filename.length() == 0 ||
                    filename.equals(currentFile);
        }
        if (!fileExists) {
            // If not then load it
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garvovio.asia.fullbass.extra.FILENAME", filename);
            intent.putExtra("com.garvovio.asia.fullbass.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay,
                                      PendingIntent autoplayIntent) {
        // Starts true so a URI that is already pending reports success without starting a second
        // download.
        boolean queued = true;
        if (!isPendingDownload(uri)) {
            queued = false;
            if (currentCache != null && uri != null && uri.length() > 0) {
                boolean alreadyDownloaded = false;

                // With overwrite off, an item marked cached whose file is still on disk is
                // reported READY and announced instead of downloaded; if the file is gone, the
                // download goes ahead.
                if (!overwrite && currentCache.isCached(uri)) {
                    String cachePath = currentCache.getPath(uri);
                    boolean exists = new File(cachePath).exists();
                    if (exists) {
                        currentCache.setStatus(uri, CacheItem.ItemStatus.READY);
                        broadcastAlreadyInCache(uri, cachePath);
                        alreadyDownloaded = true;
                    }
                }

                if (alreadyDownloaded) {
                    queued = true;
                }
                else {
                    // When no connection is reported, nothing is started and false is returned.
                    queued = ConnectivityUtil.isAvailable();

                    if (queued) {
                        // Clears the file name left by an earlier progress update before the
                        // notification is shown for the new download.
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText("");
                        startForegroundNotification(builder.build());
                        currentCache.setStatus(uri, CacheItem.ItemStatus.QUEUED);

                        // Creates the cache directory if needed; the result of mkdirs is not
                        // checked, so a failure only shows up later in the downloader.
                        File dir = new File(currentCache.getCacheDirectory());
                        dir.mkdirs();

                        // The new path is stored on the item first and then read back from the map
                        // for the TO_PATH extra.
                        String cacheFilePath = currentCache.createPath(uri);
                        currentCache.setPath(uri, cacheFilePath);

                        Intent intent = new Intent(
                                this, FileDownloader.class);
                        intent.putExtra("com.garvovio.asia.fullbass.extra.FROM_URI", uri);
                        intent.putExtra("com.garvovio.asia.fullbass.extra.TO_PATH",
                                currentCache.getPath(uri));
                        intent.putExtra("com.garvovio.asia.fullbass.extra.ACCEPT_HEADER",
                                "audio/*");
                        intent.putExtra("com.garvovio.asia.fullbass.extra.AUTOPLAY", autoplay);
                        // Records which file was current when the download started, so the
                        // receiver can tell a stale result after the current file has changed.
                        intent.putExtra("com.garvovio.asia.fullbass.extra.AUDIO_CACHE_FILENAME",
                                currentFile);
                        intent.putExtra("com.garvovio.asia.fullbass.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.garvovio.asia.fullbass.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                        }
                        // The downloader always receives false here; the caller's overwrite flag
                        // only decides whether the cached-file check above is skipped.
                        intent.putExtra("com.garvovio.asia.fullbass.extra.OVERWRITE", false);
                        // A response of type text/html is listed as unacceptable, which keeps an
                        // HTML page from being stored as audio.
                        ArrayList<String> unacceptableMimeTypes =
                                new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra(
                                "com.garvovio.asia.fullbass.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableMimeTypes);
                        startService(intent);
                        // Marked pending only after the downloader has been started, so a failed
                        // connectivity check leaves the URI free to be retried.
                        addPendingDownload(uri);
                    }
                }
            }
        }
        return queued;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state get a cancel request; the outcome returns later as
     * a CANCELLED broadcast, which updates the status and counters.
     */
    public final void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.ItemStatus status = currentCache.getStatus(uri);
            if (status == CacheItem.ItemStatus.QUEUED ||
                status == CacheItem.ItemStatus.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.garvovio.asia.fullbass.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garvovio.asia.fullbass.extra.FROM_URI", uri);
                intent.putExtra("com.garvovio.asia.fullbass.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.garvovio.asia.fullbass.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the item is marked cached, before the asynchronous delete finishes,
     * so a later failure shows only as an error broadcast. An empty stored path returns true with
     * nothing changed.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean isReady = false;
        if (currentCache != null && uri != null && uri.length() > 0 &&
            currentCache.isCached(uri)) {
            isReady = true;
            final String cachePath = currentCache.getPath(uri);
            if (cachePath != null && cachePath.length() > 0) {
                boolean exists = new File(cachePath).exists();
                // A file already missing from disk just clears the cached flag and sets READY,
                // without any DELETED broadcast.
                if (!exists) {
                    currentCache.setCached(uri, false);
                    currentCache.setStatus(uri, CacheItem.ItemStatus.READY);
                }
                else {
                    // The delete runs off the calling thread; its callback updates the map and
                    // broadcasts only after the delete has reported its result.
                    new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean isDeleted) {
                            if (isDeleted) {
                                currentCache.setCached(uri, false);
                                currentCache.setStatus(uri, CacheItem.ItemStatus.READY);
                                broadcastDeleted(uri, cachePath);
                            }
                            else {
                                broadcastErrorMessage(
                                    uri, getString(R.string.unable_to_delete_file,
                                    cachePath));
                            }
                        }
                    }).execute(cachePath);
                }
            }
        }
        return isReady;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map.
     */
    public final CacheItem getItem(String keyOrUri) {
        CacheItem item = null;
        if (currentCache != null) {
            item = currentCache.getItem(keyOrUri);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean hasItem(String keyOrUri) {
        boolean hasItem = false;
        if (currentCache != null) {
            hasItem = currentCache.contains(keyOrUri);
        }
        return hasItem;
    }

    public final boolean isItemCached(String keyOrUri) {
        boolean isCached = false;
        if (currentCache != null) {
            isCached = currentCache.isCached(keyOrUri);
        }
        return isCached;
    }

    public final String getItemPath(String keyOrUri) {
        String filePath = "";
        if (currentCache != null) {
            filePath = currentCache.getPath(keyOrUri);
        }
        return filePath;
    }

    public final String getItemKey(String keyOrUri) {
        String key = "";
        if (currentCache != null) {
            key = currentCache.getKey(keyOrUri);
        }
        return key;
    }

    /**
     * Null-safe for both the set and the URI, so it is false before any download has started.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * A new binder is returned on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up notifications and the current map, then registers one receiver for each worker's
     * broadcasts; each receiver is registered only if its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later a notification needs an existing channel, so this low-importance,
        // silent channel, hidden on the lock screen and without badge, lights or vibration, must
        // exist before startForeground posts into it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Also replaces the shared EMPTY sentinel so status changes are never attached to or
        // written into it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(
                getCacheCapacity(), evictionListener);
        }
        currentCache.statusListener = statusListener;

        // Listens for every downloader outcome; the handlers are in FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvovio.asia.fullbass.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvovio.asia.fullbass.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvovio.asia.fullbass.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvovio.asia.fullbass.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvovio.asia.fullbass.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvovio.asia.fullbass.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvovio.asia.fullbass.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvovio.asia.fullbass.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A save started before registration cannot be matched any more, so the saving
                // name starts empty.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvovio.asia.fullbass.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvovio.asia.fullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvovio.asia.fullbass.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvovio.asia.fullbass.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so loadFile accepts any name after creation.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvovio.asia.fullbass.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvovio.asia.fullbass.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvovio.asia.fullbass.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no late broadcast touches state while the service is
     * being torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFile before saveCurrentCache below means a save still running cannot
            // block the final save of the current file.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves only if changes are newer than the last confirmed save; afterwards listeners are
        // detached and the map dropped, so the accessors return their defaults.
        saveCurrentCache();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Assumes a non-null intent with an action; START_NOT_STICKY means the system does not restart
     * the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM only ensure the service is running and have no other effect.
        if (action.equals("com.garvovio.asia.fullbass.AudioCache.action.START")) {
            // Nothing to do
        }

        else if (action.equals("com.garvovio.asia.fullbass.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }

        else if (action.equals("com.garvovio.asia.fullbass.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra(
                    "com.garvovio.asia.fullbass.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra(
                    "com.garvovio.asia.fullbass.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(
                    "com.garvovio.asia.fullbass.extra.AUTOPLAY", false);
            // The extras map straight onto enqueueDownload, so an absent URI makes it return false
            // without doing anything.
            enqueueDownload(uri, overwrite, autoplay,
                    intent.getParcelableExtra(
                    "com.garvovio.asia.fullbass.extra.AUTOPLAY_INTENT"));

        }

        else if (action.equals("com.garvovio.asia.fullbass.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra(
                    "com.garvovio.asia.fullbass.extra.FROM_URI");
            deleteCachedFile(uri);

        }

        else if (action.equals("com.garvovio.asia.fullbass.AudioCache.action.SAVE_CACHE")) {
            // Falls back to the current file when no name is given; if neither exists the name
            // stays empty and startSaver ignores it.
            String targetFile = intent.getStringExtra(
                    "com.garvovio.asia.fullbass.extra.FILENAME");
            if (targetFile == null || targetFile.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    targetFile = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.garvovio.asia.fullbass.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
            // save; otherwise it always starts, subject to startSaver's own checks.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(targetFile);
            }
        }

        else if (action.equals("com.garvovio.asia.fullbass.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as saving; loadFile then drops an empty name or one already loading.
            String targetFile = intent.getStringExtra(
                    "com.garvovio.asia.fullbass.extra.FILENAME");
            if (targetFile == null || targetFile.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    targetFile = currentFile;
                }
            }
            loadFile(targetFile);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks Android to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A broadcast is stale when its cache filename is missing or differs from the current file;
     * stale events are still applied to the current map when that map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isStaleDownload = true;
            String filenameExtra = intent.getStringExtra(
                    "com.garvovio.asia.fullbass.extra.AUDIO_CACHE_FILENAME");
            if (filenameExtra != null && filenameExtra.equals(currentFile)) {
                isStaleDownload = false;
            }

            if ("com.garvovio.asia.fullbass.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.garvovio.asia.fullbass.extra.FROM_URI");
                // Re-adds the URI to the pending set, so a download started elsewhere is still
                // counted when it ends.
                if (uri != null && uri.length() > 0 && 
                    (!isStaleDownload || currentCache.contains(uri))) {
                    String cachePath = intent.getStringExtra(
                            "com.garvovio.asia.fullbass.extra.TO_PATH");
                    currentCache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastOnDownloading(uri, cachePath);
                }
            }

            else if ("com.garvovio.asia.fullbass.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!isStaleDownload || currentCache.contains(uri)) {
                        String cachePath = intent.getStringExtra(
                                "com.garvovio.asia.fullbass.extra.TO_PATH");
                        // Marks the item cached before setting DOWNLOADED, so a listener reacting
                        // to the status sees the cached flag already set.
                        currentCache.setCached(uri, true);
                        currentCache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
                        // The autoplay PendingIntent is sent only on success; if its creator has
                        // cancelled it, the exception is ignored and nothing plays.
                        if (intent.getBooleanExtra("com.garvovio.asia.fullbass.extra.AUTOPLAY",
                                false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            "com.garvovio.asia.fullbass.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Computed before the URI is removed below, because removing it first
                        // would make isPendingDownload false for a stale download this service
                        // started.
                        boolean endForegroundDownload =
                                !isStaleDownload || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, cachePath);
                        // Only downloads this service counts decrement the counter; when the last
                        // one ends, unsaved changes are saved and stopForeground(true) also
                        // removes the notification.
                        if (endForegroundDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A stale success is also handed to AudioCacheUpdater, with all the
                    // downloader's extras plus the file name, key and path, so the record in the
                    // file that started the download gets updated; its outcome returns through
                    // AudioCacheUpdaterReceiver.
                    if (isStaleDownload) {
                        String cachePath = intent.getStringExtra(
                                "com.garvovio.asia.fullbass.extra.TO_PATH");
                        if (filenameExtra != null && filenameExtra.length() > 0 &&
                            uri != null && uri.length() > 0 &&
                            cachePath != null && cachePath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                "com.garvovio.asia.fullbass.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.garvovio.asia.fullbass.extra.AUDIO_CACHE_FILENAME",
                                    filenameExtra);
                            updaterIntent.putExtra("com.garvovio.asia.fullbass.extra.KEY",
                                    uri);
                            updaterIntent.putExtra("com.garvovio.asia.fullbass.extra.PATH",
                                    cachePath);
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            else if ("com.garvovio.asia.fullbass.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress is shown only for current or known URIs; the notification text is the
                // last path segment, so "/data/files/song.mp3" shows "song.mp3", and a path
                // without separators is shown whole.
                String uri = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                    (!isStaleDownload || currentCache.contains(uri))) {
                    long total = intent.getLongExtra(
                            "com.garvovio.asia.fullbass.extra.TOTAL_BYTES", 0);
                    long progress = intent.getLongExtra(
                            "com.garvovio.asia.fullbass.extra.PROGRESS_BYTES", 0);
                    String filename = "";
                    String filepath = intent.getStringExtra(
                            "com.garvovio.asia.fullbass.extra.TO_PATH");
                    if (filepath != null) {
                        // Forward slash is tried first, so backslash is only used when the path
                        // has no forward slash.
                        int slashIndex = filepath.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = filepath.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            filename = filepath.substring(slashIndex + 1);
                        }
                        else {
                            filename = filepath;
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false);
                    // Posting with the foreground id replaces the foreground notification with the
                    // updated progress.
                    notificationManager.notify(
                            R.id.audio_download_notification, builder.build());
                }
            }

            else if ("com.garvovio.asia.fullbass.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                    (!isStaleDownload || currentCache.contains(uri))) {
                    // The status becomes CANCELLED for any known URI, but counters change only for
                    // current-file or pending downloads, matching the way they were counted up.
                    currentCache.setStatus(uri, CacheItem.ItemStatus.CANCELLED);
                    if (!isStaleDownload || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.garvovio.asia.fullbass.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                    (!isStaleDownload || currentCache.contains(uri))) {
                    // A non-empty downloader message is sent in the FILE extra, whereas
                    // broadcastErrorMessage puts the message in ERROR_MESSAGE and the URI in FILE;
                    // an empty message falls back to broadcastError.
                    currentCache.setStatus(uri, CacheItem.ItemStatus.ERROR);
                    String errorMsg = intent.getStringExtra(
                            "com.garvovio.asia.fullbass.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.garvovio.asia.fullbass.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.garvovio.asia.fullbass.extra.FILE", errorMsg);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (!isStaleDownload || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater started for stale downloads: success fires autoplay and the DOWNLOADED
     * broadcast whether or not the URI is pending, while all outcomes end the pending entry and
     * its count only when the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvovio.asia.fullbass.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String cachePath = intent.getStringExtra(
                                "com.garvovio.asia.fullbass.extra.PATH");
                    if (intent.getBooleanExtra(
                            "com.garvovio.asia.fullbass.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.garvovio.asia.fullbass.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Only a pending URI adjusts the counter, since only those were counted when
                    // the download started.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, cachePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, cachePath);
                    }
                }
            }
            else if ("com.garvovio.asia.fullbass.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garvovio.asia.fullbass.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for the name in savingFile; each outcome frees the saver slot and
     * then starts any queued load, so loads wait for the running save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvovio.asia.fullbass.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a confirmed save advances lastSaveTime, so cancelled or failed saves
                    // leave the cache marked as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastOnSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.garvovio.asia.fullbass.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastOnCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.garvovio.asia.fullbass.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads, which replace the current map's content, and merge-and-delete
     * loads started by loadIfPresent, which fold another file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvovio.asia.fullbass.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A plain load counts only if its file is still current; switchToFile then
                    // adopts the map registered under that name and merges in entries gathered in
                    // memory meanwhile, and lastChangeTime is stamped so the merged result is
                    // saved later.
                    if (!intent.getBooleanExtra(
                        "com.garvovio.asia.fullbass.extra.MERGE_AND_DELETE", false)) {
                        if (filename.equals(currentFile)) {
                            switchToFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastOnLoaded(filename);
                            loadingFile = "";
                        }
                    }
                    else {
                        // Merge mode ignores the current file itself: the current map is merged
                        // into the loaded one, which becomes current and is registered under the
                        // current name, the source file in the app's files directory is deleted,
                        // flagged as not found and removed from the registry, so it is imported
                        // only once.
                        boolean merged = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFile)) {
                                AudioCacheMap cacheMap = getCacheMap(filename);
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = evictionListener;
                                    cacheMap.statusListener = statusListener;
                                    if (cacheMap != currentCache &&
                                        currentCache != null) {
                                        cacheMap.merge(currentCache);
                                    }
                                    currentCache = cacheMap;
                                    putCacheMap(currentFile, currentCache);
                                    File audioFile = getFileStreamPath(filename);
                                    final String cachePath =
                                            audioFile.getAbsolutePath();
                                    if (audioFile.exists()) {
                                        // The delete result is ignored; the not-found flag written
                                        // next already keeps loadIfPresent from importing the file
                                        // again.
                                        new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleteFinished(
                                                    boolean isDeleted) {
                                            }
                                        }).execute(cachePath);
                                    }
                                    AudioCacheService.markNotFound(
                                            AudioCacheService.this, filename);
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastOnLoaded(filename);
                        }
                    }
                }
            }
            else if ("com.garvovio.asia.fullbass.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.FILENAME");
                // Only a cancel for the load in progress is reported and frees the loadingFile
                // guard.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastOnCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.garvovio.asia.fullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.FILENAME");
                // A missing file in a plain load is an error for the load in progress; in merge
                // mode it is only flagged, so loadIfPresent stops trying it.
                if (!intent.getBooleanExtra(
                    "com.garvovio.asia.fullbass.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                else {
                    AudioCacheService.markNotFound(AudioCacheService.this,
                            filename);
                }
            }
            else if ("com.garvovio.asia.fullbass.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.garvovio.asia.fullbass.extra.FILENAME");
                // Loader errors in merge mode are ignored and leave the current cache unchanged.
                if (!intent.getBooleanExtra(
                    "com.garvovio.asia.fullbass.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Every broadcast helper below sends a local broadcast with the default category, using the
     * FROM_URI, TO_PATH, FILE or FILENAME extras that receivers read.
     */
    private void broadcastAlreadyInCache(String uri, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.garvovio.asia.fullbass.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvovio.asia.fullbass.extra.FROM_URI", uri);
        intent.putExtra("com.garvovio.asia.fullbass.extra.TO_PATH", cachePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastOnDownloading(String uri, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.garvovio.asia.fullbass.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvovio.asia.fullbass.extra.FROM_URI", uri);
        intent.putExtra("com.garvovio.asia.fullbass.extra.TO_PATH", cachePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.garvovio.asia.fullbass.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvovio.asia.fullbass.extra.FROM_URI", uri);
        intent.putExtra("com.garvovio.asia.fullbass.extra.TO_PATH", cachePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.garvovio.asia.fullbass.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvovio.asia.fullbass.extra.FROM_URI", uri);
        intent.putExtra("com.garvovio.asia.fullbass.extra.TO_PATH", cachePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error without a message; FILE is set to an empty string rather than left out.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvovio.asia.fullbass.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvovio.asia.fullbass.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garvovio.asia.fullbass.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvovio.asia.fullbass.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garvovio.asia.fullbass.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name string, so receivers must convert it back with valueOf.
     */
    private void broadcastOnChange(String keyOrUri, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.garvovio.asia.fullbass.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvovio.asia.fullbass.extra.STATUS", status.name());
        intent.putExtra("com.garvovio.asia.fullbass.extra.FILE", keyOrUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for plain loads and for merges; in the merge case the filename is the merged-in file,
     * not the current one.
     */
    final void broadcastOnLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvovio.asia.fullbass.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvovio.asia.fullbass.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastOnSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvovio.asia.fullbass.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvovio.asia.fullbass.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastOnCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvovio.asia.fullbass.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvovio.asia.fullbass.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
