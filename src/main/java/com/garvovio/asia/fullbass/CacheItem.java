package com.garvovio.asia.fullbass;

/**
 * One audio file of the cache: its key, the URI it came from, its path in the cache
 * directory, its size, its status and whether its file is downloaded.
 */
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key = "";
    public String uri = "";
    public String path = "";
    public int size;
    public ItemStatus status = ItemStatus.READY;
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
