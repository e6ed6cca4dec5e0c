/*
 * A mutable record for one cache entry. Its fields are package-private, and AudioCacheMap changes
 * them under its own lock.
 */
package com.syletra.kompakdev;

/**
 * One download URL of an AudioCacheMap: where its file is, whether it is downloaded, its status and
 * its progress.
 */
public final class CacheItem {
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  String path = "";
  boolean downloaded;
  Status status = Status.READY;
  int progress;

  /**
   * A fresh item for a key that has none, so a caller can't change a shared one.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
