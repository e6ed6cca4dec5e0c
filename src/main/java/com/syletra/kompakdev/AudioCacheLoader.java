/*
 * Reads a saved cache file into a map that the service can later find by filename, one request at
 * a time on the IntentService worker thread. Each outcome goes back as a local broadcast named
 * after it. The broadcast carries all the request's extras, so the receiver knows which file and
 * mode it answers.
 */
package com.syletra.kompakdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * This reads the app's cache file FILENAME into a new map on a worker thread, registers the map
 * under FILENAME and answers LOADED; FILE_NOT_FOUND when there is no such file, or when a
 * MERGE_AND_DELETE load asks for a file already flagged not found; ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.syletra.kompakdev.extra.FILENAME");
    File file = getFileStreamPath(filename);
    // A MERGE_AND_DELETE request is refused once the service has flagged the file not found, even
    // while the file is still present.
    if ((intent.getBooleanExtra("com.syletra.kompakdev.extra.MERGE_AND_DELETE", false) && AudioCacheService.isNotFound(this, filename)) || !file.exists()) {
      send(intent, "FILE_NOT_FOUND");
      return;
    }

    // The map is registered only after readFrom succeeds, so an unreadable file registers nothing.
    AudioCacheMap map = new AudioCacheMap(null);
    try {
      map.readFrom(file);
      AudioCacheService.registerMap(filename, map);
      send(intent, "LOADED");
    } catch (IOException e) {
      send(new Intent(intent).putExtra("com.syletra.kompakdev.extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
    }
  }

  private void send(Intent request, String name) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syletra.kompakdev.AudioCacheLoader.broadcast." + name)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
