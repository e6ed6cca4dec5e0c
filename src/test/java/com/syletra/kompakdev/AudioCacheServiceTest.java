/*
 * Exercises AudioCacheService end to end under Robolectric. Each test sends action intents
 * straight to onStartCommand or calls the service or its bound API. It then runs the worker
 * services that were started, one by one, and checks broadcasts, statuses, files on disk and the
 * saved cache file. A receiver records every listed AudioCache broadcast, and a local HTTP server
 * picks bodies, status codes and content types by path. Static state is reset before each test, so
 * nothing carries over.
 */
package com.syletra.kompakdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives AudioCacheService as an app would, with intents or as a bound client. Each service that it
 * starts is then run in turn, and the main looper idled so that broadcasts arrive. The audio host
 * is an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String EXTRA = "com.syletra.kompakdev.extra.";
  /**
   * The prefix of the service's own broadcasts; received() matches whole action names built from
   * it.
   */
  private static final String BROADCAST = "com.syletra.kompakdev.AudioCache.broadcast.";

  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * slowRequested opens once the server has sent headers for a /slow path. slowReleased lets that
   * response's body go; tearDown also opens it so a waiting server thread never lingers.
   */
  private final CountDownLatch slowRequested = new CountDownLatch(1);
  private final CountDownLatch slowReleased = new CountDownLatch(1);
  private Application app;
  private HttpServer server;
  private String host;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException {
    // Clearing the broadcast manager singleton and the service's static map gives each test no
    // leftover receivers and no cache map from an earlier test.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "map", null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // AsyncTask work such as FileDeleteTask runs inline, so a delete is finished by the time its
    // callback is posted to the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    app = RuntimeEnvironment.getApplication();
    // Port 0 lets the system pick a free port, which is read back into host.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
      // The body is "audio of " plus the path; /page paths answer as text/html and all others as
      // audio/mpeg.
      exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
      if (path.startsWith("/slow")) {
        // Length 0 makes the response chunked: the headers go out first, and the client's first
        // read waits until slowReleased opens and the body is written.
        exchange.sendResponseHeaders(200, 0);
        slowRequested.countDown();
        try {
          slowReleased.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
      } else {
        exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
      }
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      } catch (IOException ignored) {
      }
    });
    server.start();
    host = "http://127.0.0.1:" + server.getAddress().getPort();
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Only these broadcast names are recorded; the receiver ignores any others.
    for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
      filter.addAction(BROADCAST + name);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    newService();
  }

  @After
  public void tearDown() {
    slowReleased.countDown();
    server.stop(0);
  }

  private void newService() {
    // Only onCreate runs here; each request then reaches onStartCommand through send.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
  }

  /**
   * The extras alternate name and value. Boolean and PendingIntent values keep their type and any
   * other value is cast to String, so an odd count or another value type throws.
   */
  private void send(String action, Object... extras) {
    Intent intent = new Intent(app, AudioCacheService.class).setAction("com.syletra.kompakdev.AudioCache.action." + action);
    for (int i = 0; i < extras.length; i += 2) {
      if (extras[i + 1] instanceof Boolean) {
        intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
      } else if (extras[i + 1] instanceof PendingIntent) {
        intent.putExtra(EXTRA + extras[i], (PendingIntent) extras[i + 1]);
      } else {
        intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
      }
    }
    // Idling the main looper afterwards delivers broadcasts and runs anything the request posted.
    service.onStartCommand(intent, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @SuppressWarnings("unchecked")
  private ServiceController<? extends Service> startWorker(Intent intent) throws ClassNotFoundException {
    // The worker's class is taken from the started intent's component, so whichever service the
    // app started is built with that same intent.
    Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  private static Looper workerLooper(ServiceController<? extends Service> worker) {
    // IntentService keeps its worker looper in the private field mServiceLooper, which is read
    // here by reflection.
    return ReflectionHelpers.getField((IntentService) worker.get(), "mServiceLooper");
  }

  /** Runs the next service that was started, the way the system would, then delivers its broadcasts. */
  private void runNext() throws ClassNotFoundException {
    // getNextStartedService removes the intent it returns, so each call runs a different started
    // service.
    shadowOf(workerLooper(startWorker(shadowOf(app).getNextStartedService()))).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void runAll() throws ClassNotFoundException {
    // The first idle lets main-thread work start services. Each runNext can start more, so the
    // loop runs until no started service is left.
    shadowOf(Looper.getMainLooper()).idle();
    while (shadowOf(app).peekNextStartedService() != null) {
      runNext();
    }
  }

  private List<Intent> received(String name) {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if ((BROADCAST + name).equals(intent.getAction())) {
        found.add(intent);
      }
    }
    return found;
  }

  /**
   * Collects the STATUS values of STATUS_CHANGE broadcasts whose FILE extra is key, in the order
   * they arrived.
   */
  private List<String> statuses(String key) {
    List<String> found = new ArrayList<>();
    for (Intent intent : received("STATUS_CHANGE")) {
      if (key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
        found.add(intent.getStringExtra(EXTRA + "STATUS"));
      }
    }
    return found;
  }

  /** Makes name the current cache file, as an app does: save it, then load it. */
  private void selectCacheFile(String name) throws ClassNotFoundException {
    send("SAVE_CACHE", "FILENAME", name);
    send("LOAD_CACHE", "FILENAME", name);
    runAll();
  }

  /** An earlier instance records url as downloaded in the cache file name; then a new instance starts. */
  private void saveDownloadedAndRestart(String url, String name) throws ClassNotFoundException {
    service.setDownloaded(url, true);
    send("SAVE_CACHE", "FILENAME", name);
    runAll();
    // The save has finished before destroy, so the file already exists when the new instance is
    // built.
    controller.destroy();
    newService();
  }

  /**
   * Reads the file into a separate map, so the assertions see what is on disk rather than the
   * service's memory.
   */
  private AudioCacheMap readCacheFile(String name) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    map.readFrom(app.getFileStreamPath(name));
    return map;
  }

  private Notification downloadNotification() {
    // Looks up the download notification by its id; null means it is not showing.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
  }

  @Test
  public void startCreatesChannelMapAndReceivers() {
    send("START");
    send("SET_ITEM");
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(manager.getNotificationChannel("audio_cache"));
    assertNotNull(service.cacheMap);
    Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
    // Five receivers: the test's own plus four registered by the service.
    assertEquals(5, receivers.size());
  }

  @Test
  public void downloadFetchesIntoCacheShowsProgressAndSavesCache() throws Exception {
    selectCacheFile("songs.cache");
    String a1 = host + "/music/a1.mp3";
    String b2 = host + "/music/b2.mp3";
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    send("DOWNLOAD", "FROM_URI", a1, "AUTOPLAY", true, "AUTOPLAY_INTENT", play);
    send("DOWNLOAD", "FROM_URI", b2);

    // Runs only the first started service, the a1 download, so the notification text and autoplay
    // are checked before b2 runs.
    runNext();
    assertEquals("a1.mp3", downloadNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    runAll();

    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a1));
    List<Intent> downloaded = received("DOWNLOADED");
    // Both downloads answered DOWNLOADED; the first answer is a1 because the requests ran in
    // order.
    assertEquals(2, downloaded.size());
    assertEquals(a1, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
    String path = downloaded.get(0).getStringExtra(EXTRA + "TO_PATH");
    assertEquals(service.getPath(a1), path);
    assertEquals("audio of /music/a1.mp3", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    assertEquals(2, received("DOWNLOADING").size());
    assertNull(downloadNotification());
    assertTrue(shadowOf(service).isForegroundStopped());
    // b2's record on disk shows the cache file was written after the last download finished.
    assertTrue(readCacheFile("songs.cache").getItem(b2).downloaded);
  }

  @Test
  public void alreadyCachedUrlFetchesNothingAndKeepsProgressCount() throws Exception {
    selectCacheFile("songs.cache");
    String a1 = host + "/a1.mp3";
    send("DOWNLOAD", "FROM_URI", a1);
    runAll();
    // The saves so far, so the later check can count exactly one more.
    int saves = received("SAVED").size();

    // A second request for a downloaded URL answers ALREADY_IN_CACHE with its path and starts no
    // worker.
    send("DOWNLOAD", "FROM_URI", a1);
    Intent cached = received("ALREADY_IN_CACHE").get(0);
    assertEquals(service.getPath(a1), cached.getStringExtra(EXTRA + "TO_PATH"));
    assertNull(shadowOf(app).peekNextStartedService());

    // A DOWNLOAD with no FROM_URI. Once b2 finishes, the test expects the notification gone and
    // only one more save, so neither this request nor the cached one may be left pending.
    send("DOWNLOAD");
    send("DOWNLOAD", "FROM_URI", host + "/b2.mp3");
    runAll();
    assertNull(downloadNotification());
    assertEquals(saves + 1, received("SAVED").size());
  }

  @Test
  public void httpErrorAndHtmlAnswerEndInError() throws Exception {
    String missing = host + "/missing.mp3";
    String page = host + "/page.mp3";
    send("DOWNLOAD", "FROM_URI", missing);
    send("DOWNLOAD", "FROM_URI", page);
    runAll();

    List<Intent> errors = received("ERROR");
    assertEquals(2, errors.size());
    // FILE names the failed URL; the 404 comes first because the requests ran in order.
    assertEquals(missing, errors.get(0).getStringExtra(EXTRA + "FILE"));
    assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    // The message carries the whole content type, so it contains text/html.
    assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
    // No file exists at the item's path, because the part file was removed and never renamed.
    assertFalse(new File(service.getPath(page)).exists());
    assertTrue(received("DOWNLOADED").isEmpty());
  }

  @Test
  public void stoppedDownloadEndsCancelled() throws Exception {
    String slow = host + "/slow.mp3";
    send("DOWNLOAD", "FROM_URI", slow);
    ServiceController<? extends Service> downloader = startWorker(shadowOf(app).getNextStartedService());
    // Waits until the server has sent headers, so the download has reached the server before it is
    // stopped.
    assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
    // The thread is taken before destroy, since destroy quits the worker looper.
    Thread thread = workerLooper(downloader).getThread();
    // destroy runs FileDownloader.onDestroy, which sets stopped. Releasing the body then lets the
    // waiting read return, and the loop sees the flag and cancels.
    downloader.destroy();
    slowReleased.countDown();
    thread.join(10000);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
    assertFalse(new File(service.getPath(slow)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesFileOrReportsError() throws Exception {
    String a1 = host + "/a1.mp3";
    String b2 = host + "/b2.mp3";
    send("DOWNLOAD", "FROM_URI", a1);
    send("DOWNLOAD", "FROM_URI", b2);
    runAll();

    send("DELETE", "FROM_URI", a1);
    // No runAll is needed here: the delete ran inline, and send's idle delivered its callback.
    assertFalse(new File(service.getPath(a1)).exists());
    assertFalse(service.getItem(a1).downloaded);
    assertEquals(CacheItem.Status.READY, service.getItem(a1).status);
    assertEquals(a1, received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));

    // A directory that holds a file can't be deleted.
    File blocked = new File(service.getPath(b2));
    assertTrue(blocked.delete() && blocked.mkdir() && new File(blocked, "inside").createNewFile());
    send("DELETE", "FROM_URI", b2);
    assertEquals(b2, received("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
    assertTrue(received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unable to delete"));
  }

  @Test
  public void saveWritesCacheFileAndHoldsLoadsUntilDone() throws Exception {
    String a1 = host + "/a1.mp3";
    service.setDownloaded(a1, true);
    // The test expects this ONLY_IF_CHANGED request to start no saver.
    send("SAVE_CACHE", "FILENAME", "songs.cache", "ONLY_IF_CHANGED", true);
    assertNull(shadowOf(app).peekNextStartedService());

    send("SAVE_CACHE", "FILENAME", "songs.cache");
    // The load is held while the save is pending, so only the saver has been started.
    send("LOAD_CACHE", "FILENAME", "songs.cache");
    Intent saver = shadowOf(app).getNextStartedService();
    assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
    assertNull(shadowOf(app).peekNextStartedService());

    // Once the saver has run, runAll starts and runs the held load.
    shadowOf(workerLooper(startWorker(saver))).idle();
    runAll();
    assertEquals("songs.cache", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
    assertTrue(readCacheFile("songs.cache").getItem(a1).downloaded);
    assertEquals(1, received("LOADED").size());
  }

  @Test
  public void loadMakesFileCurrentAndKeepsNewEntries() throws Exception {
    String a1 = host + "/a1.mp3";
    String b2 = host + "/b2.mp3";
    saveDownloadedAndRestart(a1, "songs.cache");

    // An entry made before the load must survive it, still tracked after the file's items arrive.
    service.setStatus(b2, CacheItem.Status.QUEUED);
    send("LOAD_CACHE", "FILENAME", "songs.cache");
    runAll();
    assertEquals("songs.cache", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    assertEquals("songs.cache", service.currentFilename);
    assertTrue(service.getItem(a1).downloaded);
    assertTrue(service.isTracked(b2));

    // Loading the file that is already current still starts a worker.
    send("LOAD_CACHE", "FILENAME", "songs.cache");
    assertNotNull(shadowOf(app).peekNextStartedService());
    runAll();
    // A file that was never saved ends in exactly one ERROR broadcast.
    send("LOAD_CACHE", "FILENAME", "none.cache");
    runAll();
    assertEquals(1, received("ERROR").size());
  }

  @Test
  public void mergeAndDeleteTakesOldFileIntoCurrentCache() throws Exception {
    String a1 = host + "/a1.mp3";
    String b2 = host + "/b2.mp3";
    saveDownloadedAndRestart(a1, "old.cache");

    service.setStatus(b2, CacheItem.Status.QUEUED);
    // Starts the loader directly with MERGE_AND_DELETE. The test then expects old.cache's items
    // merged into the running cache, the file removed and its name flagged not found.
    app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
    runAll();
    assertEquals("old.cache", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.getItem(a1).downloaded);
    assertTrue(service.hasEntry(b2));
    assertFalse(app.getFileStreamPath("old.cache").exists());
    assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
  }

  @Test
  public void downloadFinishingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
    selectCacheFile("a.cache");
    String a1 = host + "/a1.mp3";
    send("DOWNLOAD", "FROM_URI", a1);
    // The downloader's intent is taken but not run, so the switch to b.cache happens while a1 is
    // still pending.
    Intent download = shadowOf(app).getNextStartedService();
    selectCacheFile("b.cache");
    assertFalse(readCacheFile("a.cache").getItem(a1).downloaded);

    shadowOf(workerLooper(startWorker(download))).idle();
    runAll();
    // After the download and the work it starts, a1 is recorded as downloaded in a.cache, the file
    // that was current when it was requested.
    assertTrue(readCacheFile("a.cache").getItem(a1).downloaded);
    assertEquals(service.getPath(a1), readCacheFile("a.cache").getPath(a1));
    assertEquals(a1, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
  }

  @Test
  public void boundClientUsesApiAndHearsStatusChanges() throws Exception {
    @SuppressWarnings("unchecked")
    AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    List<String> heard = new ArrayList<>();
    api.setStatusListener((key, status) -> heard.add(key + " " + status));
    String a1 = host + "/a1.mp3";

    assertTrue(api.download(a1));
    assertTrue(api.isTracked(a1));
    // Right after download() the listener has heard only QUEUED; later changes come as the workers
    // run.
    assertEquals(List.of(a1 + " QUEUED"), heard);
    runAll();
    assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(a1).status);
    assertTrue(new File(api.getPath(a1)).exists());
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a1));
    assertTrue(api.delete(a1));
    // Runs FileDeleteTask's main-thread callback before the item is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(api.getItem(a1).downloaded);
  }

  @Test
  public void destroyUnregistersReceiversAndSavesChangedCache() throws Exception {
    selectCacheFile("songs.cache");
    String a1 = host + "/a1.mp3";
    // hasUnsavedChanges compares millisecond times, so the change comes a little after the save.
    Thread.sleep(5);
    service.setDownloaded(a1, true);
    service.setStatus(a1, CacheItem.Status.DOWNLOADED);
    // The test expects destroy to start a save of the changed cache; runAll then runs it.
    controller.destroy();
    runAll();

    Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
    // Only the test's own receiver remains, so the service has unregistered all four of its own.
    assertEquals(1, receivers.size());
    assertTrue(readCacheFile("songs.cache").getItem(a1).downloaded);
  }
}
