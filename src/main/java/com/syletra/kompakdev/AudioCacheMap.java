/*
 * Holds every download URL's CacheItem for one cache file. The service and worker threads share
 * it, so every read and write of items runs under the map's monitor. The setters create an item on
 * first use, and setStatus reports only real changes to statusCallback. generatePath picks an
 * unused file in the AudioCache folder. mergeFrom folds another map in and deletes displaced files
 * through FileDeleteTask. writeTo and readFrom move the items to and from the tab-separated file.
 */
package com.syletra.kompakdev;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by download URL. The saver writes it on a worker thread while
 * the service changes it, so every access to the items holds this map's lock.
 *
 * <p>The cache file has one line an item: the URL, the path, the downloaded flag, the status and
 * the progress, separated by tabs.
 */
public class AudioCacheMap {
  interface DeleteListener {
    void onFileDeleted(String key, String path, boolean success);
  }

  /**
   * A shared instance with no delete listener; any setter called on it changes this one object for
   * all its users.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * LinkedHashMap keeps insertion order, so writeTo lists items in the order their keys were first
   * added, and a key replaced in mergeFrom keeps its place.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<>();
  /**
   * Read once per setStatus call without the lock, so a listener set from another thread takes
   * effect from the next change.
   */
  AudioCacheApi.StatusListener statusCallback;
  DeleteListener deleteListener;

  AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  synchronized CacheItem getItem(String key) {
    CacheItem item = this.items.get(key);
    // An unknown key gets a new default item rather than null, so changing the returned item never
    // adds anything to the map.
    return item != null ? item : CacheItem.empty();
  }

  synchronized boolean hasEntry(String key) {
    return this.items.containsKey(key);
  }

  /**
   * A key is tracked while this map has its download queued or under way.
   */
  synchronized boolean isTracked(String key) {
    CacheItem item = this.items.get(key);
    return item != null && (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING);
  }

  synchronized String getPath(String key) {
    CacheItem item = this.items.get(key);
    // An unknown key gives "", the same as an item whose path was never set.
    return item != null ? item.path : "";
  }

  /**
   * Callers must already hold this map's lock. The first write to a key adds a default item, so
   * any setter makes hasEntry true for that key.
   */
  private CacheItem itemFor(String key) {
    CacheItem item = this.items.get(key);
    if (item == null) {
      item = new CacheItem();
      this.items.put(key, item);
    }
    return item;
  }

  synchronized void setPath(String key, String path) {
    itemFor(key).path = path;
  }

  synchronized void setDownloaded(String key, boolean downloaded) {
    itemFor(key).downloaded = downloaded;
  }

  synchronized void setProgress(String key, int progress) {
    itemFor(key).progress = progress;
  }

  void setStatus(String key, CacheItem.Status status) {
    synchronized (this) {
      CacheItem item = itemFor(key);
      // Only a real change is reported: setting QUEUED twice calls the listener once.
      if (item.status == status) {
        return;
      }
      item.status = status;
    }

    // The listener runs after the lock is released, so it can call back into this map and doesn't
    // keep other threads waiting while it runs.
    AudioCacheApi.StatusListener listener = this.statusCallback;
    if (listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  /**
   * Resolved on every call from the external storage root.
   */
  String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
  }

  /**
   * A path in the cache folder that neither a file nor another item holds, named after the last
   * segment of the URL: "a1.mp3", else "a1-1.mp3", "a1-2.mp3" and so on.
   */
  synchronized String generatePath(String key) {
    String name = Uri.parse(key).getLastPathSegment();
    if (name == null || name.isEmpty()) {
      name = "audio";
    }
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    File file = new File(getDirectory(), name);
    // Numbered names are tried until one is free on disk and held by no other key; the key's own
    // item never counts as holding its path.
    for (int i = 1; file.exists() || isPathHeld(file.getPath(), key); i++) {
      file = new File(getDirectory(), base + "-" + i + extension);
    }
    return file.getPath();
  }

  private boolean isPathHeld(String path, String key) {
    for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
      if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * This takes in other's items. Where both hold a key, the downloaded item wins, and otherwise
   * other's. A losing file at another path is deleted and reported to deleteListener.
   */
  void mergeFrom(AudioCacheMap other) {
    // Other's items are copied under other's lock, and that lock is released before this one is
    // taken. No thread ever holds both maps' locks, so two maps merging into each other can't
    // deadlock.
    Map<String, CacheItem> theirs = new LinkedHashMap<>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        theirs.put(entry.getKey(), copy(entry.getValue()));
      }
    }

    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
        CacheItem mine = this.items.get(entry.getKey());
        CacheItem their = entry.getValue();
        // If mine is downloaded and theirs is not, mine is kept. If both are downloaded, neither
        // is, or this map has no item for the key, theirs is taken.
        CacheItem winner = mine == null || their.downloaded || !mine.downloaded ? their : mine;
        CacheItem loser = winner == their ? mine : their;
        this.items.put(entry.getKey(), winner);
        // A file is deleted only when the loser had a path that differs from the winner's and
        // exists on disk, so two items sharing one file never lose it.
        if (loser != null && loser.path.length() > 0 && !loser.path.equals(winner.path) && new File(loser.path).exists()) {
          deleteFile(entry.getKey(), loser.path);
        }
      }
    }
  }

  /**
   * The copies belong to this map alone, so later changes made through other don't reach them.
   */
  private static CacheItem copy(CacheItem item) {
    CacheItem copy = new CacheItem();
    copy.path = item.path;
    copy.downloaded = item.downloaded;
    copy.status = item.status;
    copy.progress = item.progress;
    return copy;
  }

  /**
   * FileDeleteTask calls back on the main thread, and deleteListener is read at that time, so a
   * listener set after the merge still hears the result.
   */
  private void deleteFile(final String key, final String path) {
    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
      @Override
      public void onDeleted(boolean success) {
        DeleteListener listener = AudioCacheMap.this.deleteListener;
        if (listener != null) {
          listener.onFileDeleted(key, path, success);
        }
      }
    }).execute(path);
  }

  void writeTo(File file) throws IOException {
    StringBuilder text = new StringBuilder();
    // Only the text is built under the lock; the slower file write runs after the lock is
    // released.
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
        CacheItem item = entry.getValue();
        text.append(entry.getKey()).append('\t').append(item.path).append('\t').append(item.downloaded)
                .append('\t').append(item.status).append('\t').append(item.progress).append('\n');
      }
    }

    try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      out.write(text.toString());
    }
  }

  void readFrom(File file) throws IOException {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        // Limit -1 keeps trailing empty fields, so an empty path survives: "u\t\tfalse\tREADY\t0"
        // splits into five fields with fields[1] as "".
        String[] fields = line.split("\t", -1);
        CacheItem item = new CacheItem();
        item.path = fields[1];
        item.downloaded = Boolean.parseBoolean(fields[2]);
        item.status = CacheItem.Status.valueOf(fields[3]);
        item.progress = Integer.parseInt(fields[4]);
        synchronized (this) {
          this.items.put(fields[0], item);
        }
      }
    } catch (RuntimeException e) {
      throw new IOException("unreadable cache file " + file, e);
    }
  }
}
