/*
 * Marks one URL downloaded in a named cache file, handling requests in turn on the worker thread.
 * When the service has a map registered under that filename, the change goes through that map, so
 * the in-memory cache sees it too. Otherwise a private map read from the file is changed and
 * written back. Either way the whole file is rewritten, and a SAVED or ERROR broadcast carries the
 * request's extras.
 */
package com.syletra.kompakdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * For the action SET_DOWNLOADED, this records on a worker thread that KEY was downloaded to PATH in
 * the cache file AUDIO_CACHE_FILENAME, through its registered map where there is one, else read from
 * the file (a missing file starts empty). It writes the file and answers SAVED, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService, it goes foreground at once.
    startForeground(3, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.syletra.kompakdev.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.syletra.kompakdev.extra.KEY");
    File file = getFileStreamPath(filename);
    AudioCacheMap map = AudioCacheService.findMap(filename);
    try {
      if (map == null) {
        map = new AudioCacheMap(null);
        // With no file the fresh map stays empty, so the write below creates the file holding only
        // this item.
        if (file.exists()) {
          map.readFrom(file);
        }
      }
      map.setPath(key, intent.getStringExtra("com.syletra.kompakdev.extra.PATH"));
      map.setDownloaded(key, true);
      // On a registered map this can reach its statusCallback; a fresh map has no callback, so
      // nobody is told.
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      map.writeTo(file);
      send(intent, "SAVED");
    } catch (IOException e) {
      send(new Intent(intent).putExtra("com.syletra.kompakdev.extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
    }
    stopForeground(true);
  }

  private void send(Intent request, String name) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syletra.kompakdev.AudioCacheUpdater.broadcast." + name)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
