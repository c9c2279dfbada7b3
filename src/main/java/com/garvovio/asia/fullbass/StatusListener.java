/*
 * Callback told of a cached item's new status, identified by its URI.
 */
package com.garvovio.asia.fullbass;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.ItemStatus status);
}
