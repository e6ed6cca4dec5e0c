/*
 * Writes the service's in-memory map for a filename to the app's private file of that name, one
 * request at a time on the IntentService worker thread. The outcome goes back as a local broadcast
 * that carries the request's extras.
 */
package com.syletra.kompakdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * This writes the map registered under FILENAME to the app's file FILENAME on a worker thread and
 * answers SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService, it goes foreground at once.
    startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.syletra.kompakdev.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.findMap(filename);
    try {
      // A missing map is thrown into the same catch, so it is reported as ERROR just like a failed
      // write.
      if (map == null) {
        throw new IOException("No cache map for " + filename);
      }
      map.writeTo(getFileStreamPath(filename));
      send(intent, "SAVED");
    } catch (IOException e) {
      send(new Intent(intent).putExtra("com.syletra.kompakdev.extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
    }
    // Runs after either outcome and drops the foreground state together with its notification.
    stopForeground(true);
  }

  private void send(Intent request, String name) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syletra.kompakdev.AudioCacheSaver.broadcast." + name)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
