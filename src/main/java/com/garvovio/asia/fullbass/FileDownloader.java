/*
 * Runs downloads one after another on the IntentService worker thread. Each request intent carries
 * as extras the source URI, the target path, an optional Accept header and an optional list of
 * refused MIME types. onHandleIntent checks the response code and content type, then download
 * copies the body and sends throttled progress. Every outcome is a local broadcast that copies the
 * request's extras, so receivers can match it to their request. cancelledUris is the only state
 * shared between threads: onStartCommand adds to it on the main thread and the copy loop polls it
 * on the worker, so a CANCEL intent must carry the same FROM_URI extra as the download it stops.
 */
package com.garvovio.asia.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a URI over HTTP to a path, one at a time, and broadcasts DOWNLOADING, PROGRESS
 * and DOWNLOADED, or CANCELLED or ERROR, each with the extras of the download it answers.
 * Its action CANCEL stops the running download of a URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Handled twice: onStartCommand marks its URI at once, and onHandleIntent clears the mark when
     * this intent's turn in the queue comes.
     */
    private static final String ACTION_CANCEL = "com.garvovio.asia.fullbass.FileDownloader.action.CANCEL";
    private static final String BROADCAST_BASE = "com.garvovio.asia.fullbass.FileDownloader.broadcast.";
    private static final String EXTRA_BASE = "com.garvovio.asia.fullbass.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast link sends about four a second instead of
     * one per 16 KB chunk.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250L;

    /**
     * Synchronized because the main thread writes it while the worker thread reads it.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue, so the running
        // download sees the mark on its next read instead of after it finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA_BASE + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_BASE + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The downloads queued before it are over: later ones of this URI go ahead
            cancelledUris.remove(uri);
            return;
        }
        String path = intent.getStringExtra(EXTRA_BASE + "TO_PATH");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA_BASE + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode sends the request, so the Accept header has to be set before
                // this call.
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                ArrayList<String> unacceptableTypes =
                        intent.getStringArrayListExtra(EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES");
                // Any 4xx or 5xx code stops before the target file is opened, so there is nothing
                // to delete.
                if (code >= 400) {
                    broadcastError(intent, getString(R.string.download_failed, uri, code));
                    return;
                }
                if (type != null && unacceptableTypes != null) {
                    for (String unacceptable : unacceptableTypes) {
                        // The type is lowercased and matched by prefix, so an entry of text/html
                        // refuses text/html; charset=utf-8, and entries only match if they are
                        // lowercase themselves.
                        if (type.toLowerCase(Locale.US).startsWith(unacceptable)) {
                            broadcastError(intent, getString(R.string.download_refused_type, uri, type));
                            return;
                        }
                    }
                }
                broadcast(intent, "DOWNLOADING");
                if (download(intent, connection, uri, path)) {
                    broadcast(intent, "DOWNLOADED");
                }
                else {
                    // A cancelled copy leaves a partial file behind, which is removed here before
                    // reporting.
                    new File(path).delete();
                    broadcast(intent, "CANCELLED");
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also reached when opening or writing the target file fails, and deleting here
            // removes any partial copy.
            new File(path).delete();
            broadcastError(intent, e.toString());
        }
    }

    /** Copies the answer to the path; false when the download was cancelled. */
    private boolean download(Intent intent, HttpURLConnection connection, String uri, String path)
            throws IOException {
        // This is -1 when the server sends no length, and it is passed on unchanged in
        // TOTAL_BYTES.
        long total = connection.getContentLength();
        long progress = 0;
        long lastReport = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(path);
        try {
            byte[] buffer = new byte[16384];
            // Cancellation is only checked after a read returns data, so a stalled stream is not
            // stopped until more bytes arrive.
            for (int count; (count = in.read(buffer)) > 0; ) {
                if (cancelledUris.contains(uri)) {
                    return false;
                }
                out.write(buffer, 0, count);
                progress += count;
                long now = System.currentTimeMillis();
                // lastReport starts at 0, so the first chunk always reports. With later chunks at
                // 100 and 300 ms after it, the second is skipped and the third reports.
                if (now - lastReport >= PROGRESS_INTERVAL_MILLISECS) {
                    lastReport = now;
                    Intent broadcast = new Intent(BROADCAST_BASE + "PROGRESS").putExtras(intent);
                    broadcast.putExtra(EXTRA_BASE + "TOTAL_BYTES", total);
                    broadcast.putExtra(EXTRA_BASE + "PROGRESS_BYTES", progress);
                    send(broadcast);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return true;
    }

    private void broadcastError(Intent intent, String message) {
        send(new Intent(BROADCAST_BASE + "ERROR").putExtras(intent)
                .putExtra(EXTRA_BASE + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent, String name) {
        send(new Intent(BROADCAST_BASE + name).putExtras(intent));
    }

    private void send(Intent broadcast) {
        // An intent with a category only matches filters that list it, so receivers must register
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
