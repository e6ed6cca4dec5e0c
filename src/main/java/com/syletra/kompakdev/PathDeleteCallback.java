/*
 * Holds the service and the file path given when AudioCacheService deletes a merged cache file
 * through FileDeleteTask.
 */
package com.syletra.kompakdev;

final class PathDeleteCallback implements FileDeleteTask.DeleteCallback {
  final AudioCacheService service;
  final String path;

  PathDeleteCallback(AudioCacheService service, String path) {
    this.service = service;
    this.path = path;
  }

  @Override
  public final void onDeleted(boolean success) {
  }
}
