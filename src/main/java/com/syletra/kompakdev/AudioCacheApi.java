/*
 * Declares what a bound client can do with the cache service, every call keyed by download URL:
 * start and delete downloads, look up items and paths, set an item's fields, and set one
 * StatusListener that hears each status change.
 */
package com.syletra.kompakdev;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService through ServiceBinder.getService().
 */
public interface AudioCacheApi {
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  boolean download(String key);

  boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent postDownloadIntent);

  boolean delete(String key);

  CacheItem getItem(String key);

  boolean isTracked(String key);

  boolean hasEntry(String key);

  void setDownloaded(String key, boolean downloaded);

  void setProgress2(String key, int progress);

  void setStatus(String key, CacheItem.Status status);

  String getPath(String key);

  void setStatusListener(StatusListener listener);
}
