/*
 * Takes a single path through execute. doInBackground decides whether it is a local file or an
 * HTTP location and returns a StreamResult whose error is 0 on success or one of the negative
 * codes. onPostExecute then calls exactly one of the listener's two methods.
 */
package com.garvovio.asia.fullbass;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves a track's path to the location that the player opens, off the main thread, and
 * answers its listener on the main thread. A local file must exist and be readable; an
 * http(s) URL is opened to follow its redirects and see that it answers.
 */
public class StreamResolver extends AsyncTask<String, Void, StreamResult> {
    /**
     * Negative so that 0 can stand for success in StreamResult.
     */
    public static final int ERROR_NOT_FOUND = -1;
    public static final int ERROR_BAD_PATH = -2;
    public static final int ERROR_UNREADABLE = -3;

    public interface Listener {
        void onResolved(StreamResult result);

        void onError(String location, int error);
    }

    private final Listener listener;

    public StreamResolver(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamResult doInBackground(String... paths) {
        String path = paths[0];
        if (path == null || path.length() == 0) {
            return new StreamResult(path, ERROR_BAD_PATH);
        }
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            File file = new File(path.startsWith("file://") ? path.substring(7) : path);
            if (!file.isFile()) {
                return new StreamResult(path, ERROR_NOT_FOUND);
            }
            return new StreamResult(path, file.canRead() ? 0 : ERROR_UNREADABLE);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            try {
                connection.setInstanceFollowRedirects(true);
                int code = connection.getResponseCode();
                // Read after the response, so this is the address reached after any redirects
                // rather than the one requested.
                String location = connection.getURL().toString();
                if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                    return new StreamResult(location, ERROR_NOT_FOUND);
                }
                // Any other code below 400 counts as playable. For example, 403 gives
                // ERROR_UNREADABLE, while 404 and 410 have already given ERROR_NOT_FOUND.
                return new StreamResult(location, code < 400 ? 0 : ERROR_UNREADABLE);
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            return new StreamResult(path, ERROR_BAD_PATH);
        } catch (IOException e) {
            return new StreamResult(path, ERROR_UNREADABLE);
        }
    }

    @Override
    protected void onPostExecute(StreamResult result) {
        if (result.error == 0) {
            listener.onResolved(result);
        }
        else {
            listener.onError(result.location, result.error);
        }
    }
}
