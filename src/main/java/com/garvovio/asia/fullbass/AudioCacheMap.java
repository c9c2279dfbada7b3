/*
 * Keeps cache items in a LinkedHashMap in access order, so iteration runs from least to most
 * recently used and every lookup or setter moves its item to the newest end. Each lookup first
 * turns its argument into a key with getKey, so callers may pass a stored key or a URI. Setters
 * create missing items through putItem, which trims the map to its capacity by dropping the eldest
 * items and deleting their files. write and read keep that order in a stream of fields.
 */
package com.garvovio.asia.fullbass;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The cached audio files of one cache file, kept by a key made from each URI and found by
 * either, the least recently used first. Past its capacity, the least recently used item is
 * dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * Capacity 0: any setter adds its item and evict drops it at once, so this map stays empty,
     * though setStatus still tells statusListener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final int capacity;
    /**
     * The final true selects access order: get and put move an entry to the end, while containsKey
     * leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * A stored key comes back unchanged; any other string is hashed, so one URI always gives the
     * same key of 32 lowercase hex digits, two per digest byte (byte 0x0a gives "0a").
     */
    public final synchronized String getKey(String keyOrUri) {
        if (items.containsKey(keyOrUri)) {
            return keyOrUri;
        }
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(
                    keyOrUri.getBytes(Charset.forName("UTF-8")))) {
                key.append(String.format("%02x", b & 0xff));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public final synchronized boolean contains(String keyOrUri) {
        return items.containsKey(getKey(keyOrUri));
    }

    public final synchronized CacheItem getItem(String keyOrUri) {
        CacheItem item = items.get(getKey(keyOrUri));
        // A missing item yields a fresh CacheItem that is not stored, so callers never get null
        // and changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public final String getPath(String keyOrUri) {
        return getItem(keyOrUri).path;
    }

    public final CacheItem.ItemStatus getStatus(String keyOrUri) {
        return getItem(keyOrUri).status;
    }

    public final boolean isCached(String keyOrUri) {
        return getItem(keyOrUri).cached;
    }

    /** The app's own folder under the external storage. */
    public final String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garvovio.asia.fullbass/audio").getAbsolutePath();
    }

    public final String createPath(String uri) {
        return new File(getCacheDirectory(), getKey(uri)).getAbsolutePath();
    }

    public final synchronized void setCached(String keyOrUri, boolean cached) {
        putItem(keyOrUri).cached = cached;
    }

    public final synchronized void setPath(String keyOrUri, String path) {
        putItem(keyOrUri).path = path;
    }

    public final synchronized void setSize(String keyOrUri, int bytes) {
        putItem(keyOrUri).size = bytes;
    }

    public final synchronized void setStatus(String keyOrUri, CacheItem.ItemStatus status) {
        putItem(keyOrUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(keyOrUri, status);
        }
    }

    public final synchronized void setSizeAndStatus(String keyOrUri, int bytes,
                                                    CacheItem.ItemStatus status) {
        putItem(keyOrUri).size = bytes;
        setStatus(keyOrUri, status);
    }

    /** Takes in the other map's items, which replace this map's items of the same key. */
    public final synchronized void merge(AudioCacheMap other) {
        // Holds the other map's lock while copying; keys already here are replaced and, in access
        // order, moved to the newest end.
        synchronized (other) {
            items.putAll(other.items);
        }
        // putAll can push the size past capacity, so trim afterwards.
        evict();
    }

    /**
     * Called only from synchronized setters, so it relies on the caller holding this map's lock;
     * uri is set only when the item is first created.
     */
    private CacheItem putItem(String keyOrUri) {
        String key = getKey(keyOrUri);
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            item.uri = keyOrUri;
            items.put(key, item);
            // Example with capacity 2 holding A and B, A least recently used: adding C makes the
            // size 3, so A is removed and its file deleted.
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            CacheItem item = eldest.next();
            eldest.remove();
            File file = new File(item.path);
            // Items never given a path keep the empty default and have no file; the listener hears
            // only about files that existed, with the delete result.
            if (item.path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(item.uri, item.path, deleted);
                }
            }
        }
    }

    /** Writes the items, the least recently used first, and closes the stream. */
    final synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // read must take fields in exactly this order; status is stored by enum name, so renaming
        // an ItemStatus constant makes older files fail in valueOf.
        try {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.uri);
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
            }
        } finally {
            out.close();
        }
    }

    /** Reads a map that write() wrote, and closes the stream. */
    static AudioCacheMap read(InputStream stream) throws IOException {
        // Items go straight into the map, bypassing putItem, so loading neither evicts nor deletes
        // files even past capacity, and no delete listener is attached.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        try {
            // A count of zero or less yields an empty map; a stream cut short throws EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                item.key = in.readUTF();
                item.uri = in.readUTF();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                // Putting items in stored order, least recently used first, rebuilds the access
                // order that write saved.
                map.items.put(item.key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
