/*
 * Tracks per-key download state for audio files in an AudioCacheMap and drives four helper
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through intents,
 * listening for their local broadcasts and re-announcing results as AudioCache broadcasts. The
 * current map sits in cacheMap, and the static map registry lets a map be found again by the cache
 * file name it belongs to. savingFilename, loadingFilename and queuedFilename allow one save and
 * one load at a time, with a load deferred until a running save ends. pendingKeys and
 * activeDownloads keep the service in the foreground while downloads run; when the count drops to
 * zero it saves if needed and leaves the foreground. onCreate must run before any command, because
 * it sets localBroadcastManager and registers the receivers that onDestroy unregisters before a
 * final save.
 */
package com.syletra.kompakdev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * The map all API methods and receivers read. selectFile and a merge-and-delete load replace it,
   * and onDestroy sets it to null, which is why most API methods check it first.
   */
  AudioCacheMap cacheMap;
  /**
   * Set only in onCreate, so every broadcast helper and startDownload depend on onCreate having
   * run.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * Installed on each map this service adopts. It turns the map's own deletion results into
   * DELETED or ERROR broadcasts, formatting the error text with the path.
   */
  private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onFileDeleted(final String key, final String path, final boolean success) {
      if (success) {
        AudioCacheService.this.broadcastDeleted(key, path);
      } else {
        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  private NotificationManager notificationManager;
  /**
   * Keys with a queued or running download. The set is created lazily and set back to null
   * whenever it empties, so a null set means no pending keys.
   */
  private Set<String> pendingKeys;
  /**
   * Built once and reused, so progress updates change the same builder that produced the
   * foreground notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Counts downloads queued by startDownload. The result receivers decrement it, clamp it at 0,
   * and at 0 trigger saveIfChanged and stopForeground.
   */
  private int activeDownloads;
  /**
   * lastChangeTime and lastSaveTime together decide hasUnsavedChanges. For example, a change at
   * 1000 ms and a save started at 1500 ms leave nothing unsaved once it completes, and a change at
   * 1600 ms makes it unsaved again.
   */
  private long lastChangeTime;
  /**
   * Taken from the TIMESTAMP extra that startSave puts on the save intent and that arrives back
   * with the SAVED broadcast.
   */
  private long lastSaveTime;
  /**
   * Name of the save in progress, or "" when none. startSave refuses a second save of the same
   * name while it is set, and startLoad defers loads while it is non-empty.
   */
  private String savingFilename;
  /**
   * Name of the load in progress, or "" when none. Loader results for any other name are ignored,
   * except merge-and-delete results.
   */
  private String loadingFilename;
  /**
   * Each receiver field stays null until onCreate registers it and is set to null again in
   * onDestroy, so each receiver is registered at most once per service lifetime.
   */
  private FileDownloaderReceiver receiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * A single external listener, called after the STATUS_CHANGE broadcast has been sent.
   * setStatusListener replaces it.
   */
  private AudioCacheApi.StatusListener statusListener;
  /**
   * Static registry from cache file name to map, shared by every instance in the process and
   * created lazily by registerMap. startSave registers the map here and passes only the file name
   * in its intent.
   */
  private static Map<String, AudioCacheMap> map;
  /**
   * Name of the selected cache file, "" until selectFile runs. SAVE_CACHE and LOAD_CACHE fall back
   * to it when they carry no file name, and each download intent is tagged with it so results can
   * be matched.
   */
  String currentFilename = "";
  /**
   * A load that startLoad deferred because a save was running. AudioCacheSaverReceiver starts it
   * when that save ends.
   */
  private String queuedFilename = "";
  /**
   * Installed on every adopted map. Each status change marks the cache as unsaved, is broadcast as
   * STATUS_CHANGE with the status enum name and the key, and is then forwarded to statusListener.
   */
  private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.Status status) {
      // This timestamp is what makes hasUnsavedChanges true, so ONLY_IF_CHANGED saves and
      // saveIfChanged only act after a status change.
      AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
      localBroadcastManager.sendBroadcast(new Intent()
              .setAction("com.syletra.kompakdev.AudioCache.broadcast.STATUS_CHANGE")
              .addCategory("android.intent.category.DEFAULT")
              .putExtra("com.syletra.kompakdev.extra.STATUS", status.name())
              .putExtra("com.syletra.kompakdev.extra.FILE", key));

      if (AudioCacheService.this.statusListener != null) {
        AudioCacheService.this.statusListener.onStatusChanged(key, status);
      }

    }
  };

  /**
   * The map built here has no statusCallback yet; onCreate attaches it.
   */
  public AudioCacheService() {
    this.cacheMap = new AudioCacheMap(this.deleteCallback);
  }

  /**
   * Dispatches on the intent action. START and SET_ITEM do nothing here, and any other action is
   * ignored.
   */
  public int onStartCommand(final Intent intent, int flags, int startId) {
    final String action = intent.getAction();

    if (action.equals("com.syletra.kompakdev.AudioCache.action.START")) {
    } else if (action.equals("com.syletra.kompakdev.AudioCache.action.SAVE_CACHE")) {
      String file = intent.getStringExtra("com.syletra.kompakdev.extra.FILENAME");

      // An empty or missing FILENAME extra falls back to the current file. For example, SAVE_CACHE
      // without a name while currentFilename is "lib" saves "lib".
      if ((file == null || file.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
        file = this.currentFilename;
      }

      // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
      // lastChangeTime is later than lastSaveTime.
      if (!intent.getBooleanExtra("com.syletra.kompakdev.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
        this.save(file);
      }
    } else if (action.equals("com.syletra.kompakdev.AudioCache.action.LOAD_CACHE")) {
      String file = intent.getStringExtra("com.syletra.kompakdev.extra.FILENAME");

      if ((file == null || file.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
        file = this.currentFilename;
      }

      // startLoad ignores empty names, so a LOAD_CACHE with no name before any file is selected
      // does nothing.
      this.startLoad(file);
    } else if (action.equals("com.syletra.kompakdev.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.syletra.kompakdev.AudioCache.action.DOWNLOAD")) {
      // The FROM_URI extra is the cache key. A missing AUTOPLAY_INTENT arrives as null and is then
      // left off the downloader intent.
      this.startDownload(intent.getStringExtra("com.syletra.kompakdev.extra.FROM_URI"),
              intent.getBooleanExtra("com.syletra.kompakdev.extra.OVERWRITE", false),
              intent.getBooleanExtra("com.syletra.kompakdev.extra.AUTOPLAY", false),
              intent.getParcelableExtra("com.syletra.kompakdev.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.syletra.kompakdev.AudioCache.action.DELETE")) {
      this.delete(intent.getStringExtra("com.syletra.kompakdev.extra.FROM_URI"));
    }

    // This service is not restarted after being killed, so in-flight bookkeeping such as
    // pendingKeys and activeDownloads is lost.
    return START_NOT_STICKY;
  }

  /**
   * Saves under currentFilename. startSave rejects empty names, so this does nothing before a file
   * has been selected.
   */
  private void saveIfChanged() {
    if (this.hasUnsavedChanges()) {
      this.startSave(this.currentFilename, this.cacheMap);
    }
  }

  final void save(final String filename) {
    this.startSave(filename, this.cacheMap);
  }

  /**
   * Guards against empty names, a null map and a repeat save of the name already being saved. A
   * save of a different name while one runs replaces savingFilename, and results for the earlier
   * name are then ignored by AudioCacheSaverReceiver.
   */
  private void startSave(final String filename, AudioCacheMap cacheMapToSave) {
    if (filename != null && filename.length() > 0 && cacheMapToSave != null && !filename.equals(this.savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // The map is registered under the target name before the saver is started, so findMap
      // returns it for that name.
      registerMap(filename, cacheMapToSave);
      intent.putExtra("com.syletra.kompakdev.extra.FILENAME", filename);
      // This start time comes back with SAVED and becomes lastSaveTime. Changes made after it
      // therefore stay unsaved.
      intent.putExtra("com.syletra.kompakdev.extra.TIMESTAMP", System.currentTimeMillis());
      this.savingFilename = filename;
      // ContextCompat uses startForegroundService on API 26 and above and startService below.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Skips empty names and a repeat of the load already running. Otherwise it records
   * loadingFilename before starting the loader and clears queuedFilename if this is the queued
   * load.
   */
  final void startLoad(final String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
      // A load asked for while a save runs waits in queuedFilename until the save ends.
      if (this.savingFilename != null && this.savingFilename.length() > 0) {
        this.queuedFilename = filename;
        return;
      }

      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.syletra.kompakdev.extra.FILENAME", filename);
      this.loadingFilename = filename;
      this.startService(intent);
      if (filename.equals(this.queuedFilename)) {
        this.queuedFilename = "";
      }

    }
  }

  /**
   * A null map removes the name from the registry, and an empty name is ignored entirely.
   */
  public static void registerMap(String filename, AudioCacheMap cacheMapToRegister) {
    if (filename != null && filename.length() > 0) {
      if (map == null) {
        map = new ConcurrentHashMap<>();
      }

      if (cacheMapToRegister != null) {
        map.put(filename, cacheMapToRegister);
      } else {
        map.remove(filename);
      }
    }

  }

  /**
   * Returns null for empty names and before anything has been registered.
   */
  public static AudioCacheMap findMap(String filename) {
    return filename != null && filename.length() > 0 && map != null ? map.get(filename) : null;
  }

  /**
   * Adopts the map registered for the name, rewiring both callbacks onto it, and can merge the
   * current map's entries into it. If no map is registered yet, a new empty map replaces the
   * current one without any merge, is registered, and a load starts. Either way currentFilename
   * becomes the name.
   */
  final void selectFile(String filename, boolean autoMergeEntries) {
    AudioCacheMap cacheMapForFile = findMap(filename);
    if (cacheMapForFile == null) {
      this.cacheMap = new AudioCacheMap(this.deleteCallback);
      this.cacheMap.statusCallback = this.statusCallback;
      registerMap(filename, this.cacheMap);
      // When the loader reports LOADED for this name, AudioCacheLoaderReceiver calls selectFile
      // again, and that call takes the branch below with whatever map is then registered under the
      // name.
      this.startLoad(filename);
    } else {
      cacheMapForFile.deleteListener = this.deleteCallback;
      cacheMapForFile.statusCallback = this.statusCallback;
      // Skipped when both are the same object, since merging a map into itself has no effect. For
      // example, with "a" current and "b" registered, selectFile("b", true) merges a's entries
      // into b's map, which then becomes cacheMap.
      if (autoMergeEntries && this.cacheMap != null && cacheMapForFile != this.cacheMap) {
        cacheMapForFile.mergeFrom(this.cacheMap);
      }

      this.cacheMap = cacheMapForFile;
    }

    this.currentFilename = filename;
  }

  private boolean hasUnsavedChanges() {
    // The comparison is strict, so a change stamped at the same millisecond as the save start
    // counts as saved.
    return this.lastChangeTime > this.lastSaveTime;
  }

  /**
   * The set ignores duplicates, so marking a key again, as the DOWNLOADING handler does, changes
   * nothing.
   */
  private void markPending(final String key) {
    if (this.pendingKeys == null) {
      this.pendingKeys = new ArraySet<>();
    }

    this.pendingKeys.add(key);
  }

  /**
   * False for a null key or when no keys are pending.
   */
  final boolean isPending(final String key) {
    return this.pendingKeys != null && key != null && this.pendingKeys.contains(key);
  }

  /**
   * Starts a download with no overwrite, no autoplay and no follow-up intent.
   */
  public final boolean download(String key) {
    return this.startDownload(key, false, false, null);
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      // Channel "audio_cache" is the one onCreate creates. setOnlyAlertOnce keeps the repeated
      // progress notify calls from alerting again.
      this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }

    return this.notificationBuilder;
  }

  /**
   * Returns true without a new download when the key is already pending or its file already
   * exists. It also returns true when a download is queued. It returns false for a null map, an
   * empty key, or storage that is not writable.
   */
  public final boolean startDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent postDownloadIntent) {
    if (this.isPending(key)) {
      return true;
    } else {
      String finalPath;
      if (this.cacheMap != null && key != null && key.length() > 0) {
        // An existing entry is reused only when overwrite is off and its file is still on disk. If
        // the file is gone, a new path is generated and the download runs again.
        if (!overwrite && this.cacheMap.hasEntry(key)) {
          finalPath = this.cacheMap.getPath(key);
          if ((new File(finalPath)).exists()) {
            this.cacheMap.setStatus(key, CacheItem.Status.READY);
            // The key is set to READY and announced as ALREADY_IN_CACHE, and nothing is counted or
            // marked pending.
            this.localBroadcastManager.sendBroadcast((new Intent()).setAction("com.syletra.kompakdev.AudioCache.broadcast.ALREADY_IN_CACHE")
                    .addCategory("android.intent.category.DEFAULT")
                    .putExtra("com.syletra.kompakdev.extra.FROM_URI", key)
                    .putExtra("com.syletra.kompakdev.extra.TO_PATH", finalPath));
            return true;
          }
        }

        if (StorageUtil.isWritable()) {
          this.cacheMap.setStatus(key, CacheItem.Status.QUEUED);
          (new File(this.cacheMap.getDirectory())).mkdirs();
          // The generated path is stored in the map first, and the intent reads it back through
          // getPath.
          finalPath = this.cacheMap.generatePath(key);
          this.cacheMap.setPath(key, finalPath);
          Intent intent = (new Intent(this, FileDownloader.class)).putExtra("com.syletra.kompakdev.extra.FROM_URI", key)
                  .putExtra("com.syletra.kompakdev.extra.TO_PATH", this.cacheMap.getPath(key))
                  .putExtra("com.syletra.kompakdev.extra.ACCEPT_HEADER", "audio/*")
                  .putExtra("com.syletra.kompakdev.extra.AUTOPLAY", autoplay)
                  .putExtra("com.syletra.kompakdev.extra.AUDIO_CACHE_FILENAME", this.currentFilename)
                  .putExtra("com.syletra.kompakdev.extra.TIMESTAMP", System.currentTimeMillis());
          if (postDownloadIntent != null) {
            intent.putExtra("com.syletra.kompakdev.extra.AUTOPLAY_INTENT", postDownloadIntent);
          }

          intent.putExtra("com.syletra.kompakdev.extra.OVERWRITE", false);
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          intent.putStringArrayListExtra("com.syletra.kompakdev.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
          // Only a queued download counts against activeDownloads and holds the foreground.
          Notification notification = this.getNotificationBuilder().setContentText("").build();
          // The count rises and the foreground notification starts before the downloader service
          // starts. Calling startForeground again with the same id reuses the one notification.
          ++this.activeDownloads;
          this.startForeground(R.id.audio_download_notification, notification);
          this.startService(intent);
          this.markPending(key);
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Returns true whenever the key has an entry and storage is writable, even if the path is empty
   * or the later delete fails. The outcome arrives later as a DELETED or ERROR broadcast.
   */
  public final boolean delete(final String key) {
    if (this.cacheMap != null && key != null && key.length() > 0 && StorageUtil.isWritable() && this.cacheMap.hasEntry(key)) {
      final String path = this.cacheMap.getPath(key);
      if (path != null && path.length() > 0) {
        final File file = new File(path);
        if (file.exists()) {
          // FileDeleteTask runs the delete through execute. On success the entry is reset to not
          // downloaded and READY, and DELETED carries the path read before the task started.
          FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onDeleted(final boolean success) {
              if (success) {
                AudioCacheService.this.cacheMap.setDownloaded(key, false);
                AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.READY);
                AudioCacheService.this.broadcastDeleted(key, path);
              } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
              }

            }
          });
          deleter.execute(path);
        } else {
          // If the file is already gone, the entry is reset at once and no broadcast is sent.
          this.cacheMap.setDownloaded(key, false);
          this.cacheMap.setStatus(key, CacheItem.Status.READY);
        }
      }

      return true;
    } else {
      return false;
    }
  }

  public final CacheItem getItem(String key) {
    // Falls back to CacheItem.empty() when no map is set.
    return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
  }

  public final boolean isTracked(String key) {
    return this.cacheMap != null && this.cacheMap.isTracked(key);
  }

  public final boolean hasEntry(String key) {
    return this.cacheMap != null && this.cacheMap.hasEntry(key);
  }

  public final void setDownloaded(String key, boolean downloaded) {
    if (this.cacheMap != null) {
      this.cacheMap.setDownloaded(key, downloaded);
    }

  }

  /**
   * Forwards the progress value to the map's setProgress.
   */
  public final void setProgress2(String key, int progress) {
    if (this.cacheMap != null) {
      this.cacheMap.setProgress(key, progress);
    }

  }

  public final void setStatus(String key, CacheItem.Status status) {
    if (this.cacheMap != null) {
      this.cacheMap.setStatus(key, status);
    }

  }

  public final String getPath(String key) {
    // Returns "" when no map is set.
    return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
  }

  public final void setStatusListener(AudioCacheApi.StatusListener listener) {
    this.statusListener = listener;
  }

  /**
   * Order matters here. localBroadcastManager must exist before the receivers register on it, and
   * on API 26 and above the channel must exist before startForeground uses it.
   */
  public void onCreate() {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Low importance, hidden on the lock screen, and with no badge, lights or vibration.
      NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }

    // A map that is null or the EMPTY instance is replaced with a working one.
    if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
      this.cacheMap = new AudioCacheMap(this.deleteCallback);
    }

    // Without this callback, status changes on the constructor's map would not stamp
    // lastChangeTime or be broadcast.
    this.cacheMap.statusCallback = this.statusCallback;
    IntentFilter filter;
    if (this.receiver == null) {
      // These five downloader actions feed FileDownloaderReceiver, and every filter in onCreate
      // carries the DEFAULT category.
      filter = new IntentFilter("com.syletra.kompakdev.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.syletra.kompakdev.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.syletra.kompakdev.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.syletra.kompakdev.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.syletra.kompakdev.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.receiver = new FileDownloaderReceiver();
      if (this.receiver != null) {
        this.localBroadcastManager.registerReceiver(this.receiver, filter);
      }
    }

    if (this.saverReceiver == null) {
      filter = new IntentFilter("com.syletra.kompakdev.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.syletra.kompakdev.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.syletra.kompakdev.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
        // Clearing the name on registration means no save is treated as in progress.
        // loadingFilename is cleared the same way below.
        this.savingFilename = "";
      }
    }

    if (this.loaderReceiver == null) {
      filter = new IntentFilter("com.syletra.kompakdev.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.syletra.kompakdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.syletra.kompakdev.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.syletra.kompakdev.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
        this.loadingFilename = "";
      }
    }

    if (this.updaterReceiver == null) {
      filter = new IntentFilter("com.syletra.kompakdev.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.syletra.kompakdev.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.syletra.kompakdev.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
      }
    }

  }

  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder wrapping this service.
    return new ServiceBinder<>(this);
  }

  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind rather than onBind for later binds.
    return true;
  }

  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * The receivers are unregistered before the final save, so the SAVED result for that save is not
   * received by this instance. Because savingFilename is already "", the duplicate-save guard in
   * startSave does not block it.
   */
  public void onDestroy() {
    if (this.receiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.receiver);
      this.receiver = null;
    }

    if (this.saverReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFilename = "";
    }

    if (this.loaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFilename = "";
    }

    if (this.updaterReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }

    // Must run while cacheMap is still set, because startSave needs a map to save.
    this.saveIfChanged();
    // The map stays in the static registry after this instance is gone, so its callbacks are
    // detached to keep it from calling back into a destroyed service.
    if (this.cacheMap != null) {
      this.cacheMap.statusCallback = null;
      this.cacheMap.deleteListener = null;
    }

    this.cacheMap = null;
    super.onDestroy();
  }

  public void onLowMemory() {
    super.onLowMemory();
  }

  final void broadcastDownloaded(final String key, final String path) {
    // The DOWNLOADED broadcast carries the key as FROM_URI and the local file as TO_PATH.
    this.localBroadcastManager.sendBroadcast((new Intent()).setAction("com.syletra.kompakdev.AudioCache.broadcast.DOWNLOADED")
            .addCategory("android.intent.category.DEFAULT")
            .putExtra("com.syletra.kompakdev.extra.FROM_URI", key)
            .putExtra("com.syletra.kompakdev.extra.TO_PATH", path));
  }

  final void broadcastLoaded(String filename) {
    this.localBroadcastManager.sendBroadcast((new Intent()).setAction("com.syletra.kompakdev.AudioCache.broadcast.LOADED")
            .addCategory("android.intent.category.DEFAULT")
            .putExtra("com.syletra.kompakdev.extra.FILENAME", filename));
  }

  final void broadcastCancelled(final String filename) {
    this.localBroadcastManager.sendBroadcast((new Intent()).setAction("com.syletra.kompakdev.AudioCache.broadcast.CANCELLED")
            .addCategory("android.intent.category.DEFAULT")
            .putExtra("com.syletra.kompakdev.extra.FILENAME", filename));
  }

  final void broadcastDeleted(String key, String path) {
    this.localBroadcastManager.sendBroadcast((new Intent()).setAction("com.syletra.kompakdev.AudioCache.broadcast.DELETED")
            .addCategory("android.intent.category.DEFAULT")
            .putExtra("com.syletra.kompakdev.extra.FROM_URI", key)
            .putExtra("com.syletra.kompakdev.extra.TO_PATH", path));
  }

  final void broadcastError() {
    // A generic error with an empty FILE extra and no message. It is used for failed loads and
    // saves and for download errors without a message.
    this.localBroadcastManager.sendBroadcast((new Intent()).setAction("com.syletra.kompakdev.AudioCache.broadcast.ERROR")
            .addCategory("android.intent.category.DEFAULT")
            .putExtra("com.syletra.kompakdev.extra.FILE", ""));
  }

  final void broadcastErrorMessage(final String key, final String errorMessage) {
    // The FILE extra holds the key, which for downloads is the source URI.
    this.localBroadcastManager.sendBroadcast((new Intent()).setAction("com.syletra.kompakdev.AudioCache.broadcast.ERROR")
            .addCategory("android.intent.category.DEFAULT")
            .putExtra("com.syletra.kompakdev.extra.ERROR_MESSAGE", errorMessage)
            .putExtra("com.syletra.kompakdev.extra.FILE", key));
  }

  /**
   * Writes a flag under "notfound_" plus the name in the private "AudioCacheService" preferences,
   * so "lib.dat" becomes key "notfound_lib.dat". apply() writes in the background, and empty names
   * are ignored.
   */
  private static void markNotFound(final Context context, final String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }

      }
    }
  }

  /**
   * Reads the same flag and defaults to false. An empty name also returns false.
   */
  static boolean isNotFound(Context context, String filename) {
    boolean result = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        result = prefs.getBoolean("notfound_" + filename, false);
      }
    }

    return result;
  }

  /**
   * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
   * tagged with a file other than the current one. SAVED runs the autoplay intent if asked and
   * broadcasts DOWNLOADED. CANCELLED and ERROR only settle pending keys, with no broadcast.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String key;
      if ("com.syletra.kompakdev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        key = intent.getStringExtra("com.syletra.kompakdev.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.syletra.kompakdev.extra.PATH");
          if (intent.getBooleanExtra("com.syletra.kompakdev.extra.AUTOPLAY", false)) {
            PendingIntent postDownloadIntent = intent.getParcelableExtra("com.syletra.kompakdev.extra.AUTOPLAY_INTENT");
            if (postDownloadIntent != null) {
              try {
                // A PendingIntent that has been cancelled throws CanceledException, which is
                // ignored.
                postDownloadIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }

          // Only pending keys count against activeDownloads. A key that is not pending still gets
          // its DOWNLOADED broadcast.
          if (AudioCacheService.this.isPending(key)) {
            if (AudioCacheService.this.pendingKeys != null) {
              AudioCacheService.this.pendingKeys.remove(key);
              // An empty set goes back to null, keeping isPending's null check meaning no keys are
              // pending.
              if (AudioCacheService.this.pendingKeys.isEmpty()) {
                AudioCacheService.this.pendingKeys = null;
              }
            }

            AudioCacheService.this.broadcastDownloaded(key, path);
            --AudioCacheService.this.activeDownloads;
            // Clamped at 0 so extra results cannot drive the count negative. For example, with two
            // downloads running the count is 2; the first result leaves 1 and the foreground
            // stays, and the second reaches 0, saves if needed and removes the notification.
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          } else {
            AudioCacheService.this.broadcastDownloaded(key, path);
          }
        }
      } else if ("com.syletra.kompakdev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        key = intent.getStringExtra("com.syletra.kompakdev.extra.KEY");
        if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
          if (AudioCacheService.this.pendingKeys != null) {
            AudioCacheService.this.pendingKeys.remove(key);
            if (AudioCacheService.this.pendingKeys.isEmpty()) {
              AudioCacheService.this.pendingKeys = null;
            }
          }

          --AudioCacheService.this.activeDownloads;
          if (AudioCacheService.this.activeDownloads <= 0) {
            AudioCacheService.this.activeDownloads = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          }
        }
      } else if ("com.syletra.kompakdev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        key = intent.getStringExtra("com.syletra.kompakdev.extra.KEY");
        if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
          if (AudioCacheService.this.pendingKeys != null) {
            AudioCacheService.this.pendingKeys.remove(key);
            if (AudioCacheService.this.pendingKeys.isEmpty()) {
              AudioCacheService.this.pendingKeys = null;
            }
          }

          --AudioCacheService.this.activeDownloads;
          if (AudioCacheService.this.activeDownloads <= 0) {
            AudioCacheService.this.activeDownloads = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          }
        }
      }

    }
  }

  /**
   * Handles FileDownloader events. Each event is applied only when the download was tagged with
   * the current file or its key is tracked by cacheMap; other events are ignored, except that
   * DOWNLOADED is also forwarded.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.syletra.kompakdev.extra.AUDIO_CACHE_FILENAME");
      // A missing file-name tag counts as not the current file.
      boolean isCurrentFile = filename != null && filename.equals(AudioCacheService.this.currentFilename);
      if ("com.syletra.kompakdev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.syletra.kompakdev.extra.FROM_URI");
        if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.isTracked(key))) {
          String path = intent.getStringExtra("com.syletra.kompakdev.extra.TO_PATH");
          // The key is marked DOWNLOADING and pending again, which is a no-op if already pending,
          // and then re-announced as an AudioCache DOWNLOADING broadcast.
          AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
          AudioCacheService.this.markPending(key);
          AudioCacheService.this.localBroadcastManager.sendBroadcast((new Intent()).setAction("com.syletra.kompakdev.AudioCache.broadcast.DOWNLOADING")
                  .addCategory("android.intent.category.DEFAULT")
                  .putExtra("com.syletra.kompakdev.extra.FROM_URI", key)
                  .putExtra("com.syletra.kompakdev.extra.TO_PATH", path));
        }
      }

      if ("com.syletra.kompakdev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.syletra.kompakdev.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrentFile || AudioCacheService.this.cacheMap.isTracked(key)) {
            String path = intent.getStringExtra("com.syletra.kompakdev.extra.TO_PATH");
            // The entry is marked downloaded before its status changes, so status listeners
            // already see it as downloaded.
            AudioCacheService.this.cacheMap.setDownloaded(key, true);
            AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.syletra.kompakdev.extra.AUTOPLAY", false)) {
              PendingIntent postDownloadIntent = intent.getParcelableExtra("com.syletra.kompakdev.extra.AUTOPLAY_INTENT");
              if (postDownloadIntent != null) {
                try {
                  postDownloadIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
              }
            }

            // Downloads for the current file always count against activeDownloads, even if the key
            // has already left pendingKeys.
            boolean pending = isCurrentFile || AudioCacheService.this.isPending(key);
            // The key is removed whether or not it counted as pending, so a later updater result
            // for it only rebroadcasts DOWNLOADED.
            if (AudioCacheService.this.pendingKeys != null) {
              AudioCacheService.this.pendingKeys.remove(key);
              if (AudioCacheService.this.pendingKeys.isEmpty()) {
                AudioCacheService.this.pendingKeys = null;
              }
            }

            AudioCacheService.this.broadcastDownloaded(key, path);
            if (pending) {
              --AudioCacheService.this.activeDownloads;
              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }

          // Downloads tagged with another file go to AudioCacheUpdater as SET_DOWNLOADED, even
          // when the block above has already updated a tracked key. The updater's result comes
          // back through AudioCacheUpdaterReceiver.
          if (!isCurrentFile) {
            String path = intent.getStringExtra("com.syletra.kompakdev.extra.TO_PATH");
            // The file name, key and path must all be non-empty, or nothing is forwarded.
            if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
              // putExtras copies every extra of the downloader broadcast, including AUTOPLAY and
              // AUTOPLAY_INTENT, before the three named extras are set.
              Intent updaterIntent = (new Intent("com.syletra.kompakdev.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class))
                      .putExtras(intent.getExtras())
                      .putExtra("com.syletra.kompakdev.extra.AUDIO_CACHE_FILENAME", filename)
                      .putExtra("com.syletra.kompakdev.extra.KEY", key)
                      .putExtra("com.syletra.kompakdev.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.syletra.kompakdev.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.syletra.kompakdev.extra.FROM_URI");
        if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.isTracked(key))) {
          // Both byte counts default to 0 when the extras are missing.
          long downloaded = intent.getLongExtra("com.syletra.kompakdev.extra.PROGRESS_BYTES", 0L);
          long total = intent.getLongExtra("com.syletra.kompakdev.extra.TOTAL_BYTES", 0L);
          String path = intent.getStringExtra("com.syletra.kompakdev.extra.TO_PATH");
          String text = "";
          if (path != null) {
            // The notification shows the last path segment, so "/data/x/song.mp3" shows
            // "song.mp3". A backslash is tried only when the path has no slash, and a path with
            // neither is shown whole.
            int index = path.lastIndexOf('/');
            if (index < 0) {
              index = path.lastIndexOf('\\');
            }

            if (index >= 0) {
              text = path.substring(index + 1);
            } else {
              text = path;
            }
          }

          Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(text).setProgress((int) total, (int) downloaded, false).build();
          // Uses the same id as startForeground, so this updates the foreground notification in
          // place.
          AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.syletra.kompakdev.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.syletra.kompakdev.extra.FROM_URI");
        if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.isTracked(key))) {
          // A cancelled download gets CANCELLED status but no AudioCache broadcast, and only the
          // counters are settled.
          AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
          boolean pending = isCurrentFile || AudioCacheService.this.isPending(key);
          if (pending) {
            if (AudioCacheService.this.pendingKeys != null) {
              AudioCacheService.this.pendingKeys.remove(key);
              if (AudioCacheService.this.pendingKeys.isEmpty()) {
                AudioCacheService.this.pendingKeys = null;
              }
            }

            --AudioCacheService.this.activeDownloads;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      } else if ("com.syletra.kompakdev.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.syletra.kompakdev.extra.FROM_URI");
        if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.isTracked(key))) {
          // The ERROR broadcast carries the downloader's message when there is one; otherwise the
          // generic form is sent.
          AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra("com.syletra.kompakdev.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            AudioCacheService.this.broadcastErrorMessage(key, errorMessage);
          } else {
            AudioCacheService.this.broadcastError();
          }

          boolean pending = isCurrentFile || AudioCacheService.this.isPending(key);
          if (pending) {
            if (AudioCacheService.this.pendingKeys != null) {
              AudioCacheService.this.pendingKeys.remove(key);
              if (AudioCacheService.this.pendingKeys.isEmpty()) {
                AudioCacheService.this.pendingKeys = null;
              }
            }

            --AudioCacheService.this.activeDownloads;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }

    }
  }

  /**
   * Handles loader results. A plain LOADED is accepted only for loadingFilename and adopts the
   * loaded map through selectFile with merging. A merge-and-delete LOADED for a file other than
   * the current one merges the current entries into the loaded map, keeps that map under the
   * current name, deletes the loaded file, and marks its name as not found.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename;
      boolean mergeAndDelete;
      if ("com.syletra.kompakdev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        filename = intent.getStringExtra("com.syletra.kompakdev.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          mergeAndDelete = intent.getBooleanExtra("com.syletra.kompakdev.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean merged = false;
            // A merge-and-delete load of the current file itself is skipped, and no LOADED
            // broadcast is sent for it.
            if (!filename.equals(AudioCacheService.this.currentFilename)) {
              AudioCacheMap existingMap = findMap(filename);
              if (existingMap != null) {
                existingMap.deleteListener = AudioCacheService.this.deleteCallback;
                existingMap.statusCallback = AudioCacheService.this.statusCallback;
                if (existingMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                  existingMap.mergeFrom(AudioCacheService.this.cacheMap);
                }

                AudioCacheService.this.cacheMap = existingMap;
                // Registering under the current name makes a later save of the current file write
                // the merged map.
                AudioCacheService.registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory,
                // and the file is deleted in the background.
                File file = AudioCacheService.this.getFileStreamPath(filename);
                String filepath = file.getAbsolutePath();
                if (file.exists()) {
                  (new FileDeleteTask(new PathDeleteCallback(AudioCacheService.this, filepath))).execute(filepath);
                }

                // After this, isNotFound reports true for the merged file's name, and the name is
                // dropped from the registry.
                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                if (AudioCacheService.map != null) {
                  AudioCacheService.map.remove(filename);
                }

                merged = true;
              }
            }

            if (merged) {
              // Stamped so the merged entries count as unsaved.
              AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
              AudioCacheService.this.broadcastLoaded(filename);
            }
          } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
            // selectFile runs before loadingFilename is cleared.
            AudioCacheService.this.selectFile(filename, true);
            if (filename.equals(AudioCacheService.this.queuedFilename)) {
              AudioCacheService.this.queuedFilename = "";
            }

            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastLoaded(filename);
            AudioCacheService.this.loadingFilename = "";
          }
        }
      } else if ("com.syletra.kompakdev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        filename = intent.getStringExtra("com.syletra.kompakdev.extra.FILENAME");
        // Only a cancel for the load in progress is announced, and it clears loadingFilename.
        if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
          AudioCacheService.this.broadcastCancelled(filename);
          AudioCacheService.this.loadingFilename = "";
        }
      } else if ("com.syletra.kompakdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        filename = intent.getStringExtra("com.syletra.kompakdev.extra.FILENAME");
        mergeAndDelete = intent.getBooleanExtra("com.syletra.kompakdev.extra.MERGE_AND_DELETE", false);
        // For a merge load, the name is only marked not found and nothing is broadcast. For a
        // normal load in progress, a generic error is sent.
        if (mergeAndDelete) {
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFilename = "";
        }
      } else if ("com.syletra.kompakdev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        filename = intent.getStringExtra("com.syletra.kompakdev.extra.FILENAME");
        mergeAndDelete = intent.getBooleanExtra("com.syletra.kompakdev.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are dropped silently.
        if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFilename = "";
        }
      }

    }
  }

  /**
   * Any outcome for the save in progress clears savingFilename and then starts a deferred load.
   * For example, loading "b" while "a" saves queues "b"; the SAVED result for "a" clears
   * savingFilename and starts the load of "b".
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename;
      if ("com.syletra.kompakdev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        filename = intent.getStringExtra("com.syletra.kompakdev.extra.FILENAME");
        // Only the result for the file currently being saved counts. lastSaveTime is the time the
        // save started, so a change made while it ran still counts as unsaved.
        if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
          // Defaults to 0 when the TIMESTAMP extra is missing.
          AudioCacheService.this.lastSaveTime = intent.getLongExtra("com.syletra.kompakdev.extra.TIMESTAMP", 0L);
          AudioCacheService.this.localBroadcastManager.sendBroadcast((new Intent()).setAction("com.syletra.kompakdev.AudioCache.broadcast.SAVED")
                  .addCategory("android.intent.category.DEFAULT")
                  .putExtra("com.syletra.kompakdev.extra.FILENAME", filename));
          AudioCacheService.this.savingFilename = "";
          // startLoad clears queuedFilename itself when it starts the load. The explicit clear
          // also drops the queued name when startLoad skipped it because it was already loading.
          if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
            AudioCacheService.this.startLoad(AudioCacheService.this.queuedFilename);
            AudioCacheService.this.queuedFilename = "";
          }
        }
      } else if ("com.syletra.kompakdev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        filename = intent.getStringExtra("com.syletra.kompakdev.extra.FILENAME");
        // lastSaveTime is left as it was, so the changes still count as unsaved after a cancelled
        // save.
        if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
          AudioCacheService.this.broadcastCancelled(filename);
          AudioCacheService.this.savingFilename = "";
          if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
            AudioCacheService.this.startLoad(AudioCacheService.this.queuedFilename);
            AudioCacheService.this.queuedFilename = "";
          }
        }
      } else if ("com.syletra.kompakdev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        filename = intent.getStringExtra("com.syletra.kompakdev.extra.FILENAME");
        // A failed save sends the generic error and releases any queued load, leaving the changes
        // unsaved.
        if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.savingFilename = "";
          if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
            AudioCacheService.this.startLoad(AudioCacheService.this.queuedFilename);
            AudioCacheService.this.queuedFilename = "";
          }
        }
      }

    }
  }
}
