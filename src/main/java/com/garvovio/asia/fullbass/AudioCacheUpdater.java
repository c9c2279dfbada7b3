package com.garvovio.asia.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a download that ended after its cache file stopped being the current one: reads
 * that saved cache file, marks the item cached at its path, writes the file back, and
 * broadcasts SAVED with the extras it was given, or ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.garvovio.asia.fullbass.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_BASE = "com.garvovio.asia.fullbass.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garvovio.asia.fullbass.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.garvovio.asia.fullbass.extra.KEY";
    private static final String EXTRA_PATH = "com.garvovio.asia.fullbass.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            Intent broadcast = new Intent(BROADCAST_BASE + "SAVED");
            try {
                AudioCacheMap map = AudioCacheMap.read(openFileInput(filename));
                map.setCached(key, true);
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                map.write(openFileOutput(filename, MODE_PRIVATE));
                broadcast.putExtras(intent);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast.setAction(BROADCAST_BASE + "ERROR");
                broadcast.putExtra(EXTRA_KEY, key);
            }
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
