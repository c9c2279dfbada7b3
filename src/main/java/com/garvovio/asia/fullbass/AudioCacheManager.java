/*
 * Cache operations a bound client can call. Items are named by file name for the size, status and
 * flag setters, by URI for the download calls, and by either a key or a URI for the lookups.
 * Boolean results report whether a download or deletion call was accepted or succeeded.
 */
package com.garvovio.asia.fullbass;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService offers the clients that bind to it.
 */
public interface AudioCacheManager {
    String getCacheDirectory();

    void setItemSize(String filename, int bytes);

    void setItemSizeAndStatus(String filename, int bytes, CacheItem.ItemStatus status);

    void setItemStatus(String filename, CacheItem.ItemStatus status);

    void setItemFlag(String filename, boolean flag);

    void setCurrentFile(String filename);

    void loadIfPresent(String filename);

    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getItem(String keyOrUri);

    boolean hasItem(String keyOrUri);

    boolean isItemCached(String keyOrUri);

    String getItemPath(String keyOrUri);

    String getItemKey(String keyOrUri);
}
