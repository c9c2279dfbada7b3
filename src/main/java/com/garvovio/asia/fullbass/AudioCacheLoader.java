package com.garvovio.asia.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files, hands its map to AudioCacheService with
 * putCacheMap, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and the
 * MERGE_AND_DELETE flag that it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_BASE = "com.garvovio.asia.fullbass.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.garvovio.asia.fullbass.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garvovio.asia.fullbass.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(openFileInput(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_BASE + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
