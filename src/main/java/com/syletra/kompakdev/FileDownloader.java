/*
 * Downloads one URL to a file per request on the IntentService worker thread and reports each
 * stage as a local broadcast carrying the request's extras. The body goes to a .part file, which
 * replaces the target only after the whole body is read. Every failure (bad HTTP status, unwanted
 * content type, I/O error or failed rename) lands in one catch that deletes the part file and
 * reports ERROR.
 */
package com.syletra.kompakdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * This fetches FROM_URI into the file TO_PATH on a worker thread. It answers with DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR broadcasts that carry the request's extras. The bytes go
 * to TO_PATH.part first, so a failed or stopped download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
  /**
   * Set on the main thread by onDestroy and read by the worker loop, so it is volatile. It stops
   * the download that is under way.
   */
  private volatile boolean stopped;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onDestroy() {
    this.stopped = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    File file = new File(intent.getStringExtra("com.syletra.kompakdev.extra.TO_PATH"));
    // Without OVERWRITE, an existing target counts as done: DOWNLOADED is sent and nothing is
    // fetched.
    if (!intent.getBooleanExtra("com.syletra.kompakdev.extra.OVERWRITE", false) && file.exists()) {
      send(intent, "DOWNLOADED");
      return;
    }

    send(intent, "DOWNLOADING");
    File part = new File(file.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(intent.getStringExtra("com.syletra.kompakdev.extra.FROM_URI")).openConnection();
      String accept = intent.getStringExtra("com.syletra.kompakdev.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Integer division keeps only the status class: 200 gives 2 and passes, while 404 gives 4
      // and is refused.
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.syletra.kompakdev.extra.UNACCEPTABLE_MIME_TYPES");
      // Only the media type is compared, so "text/html; charset=utf-8" is checked as "text/html".
      if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
        throw new IOException("Unacceptable content type " + type);
      }

      // An unknown length comes back as -1 and is sent as TOTAL_BYTES 0.
      long total = Math.max(0L, connection.getContentLengthLong());
      long downloaded = 0L;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
          // Checked once per chunk, so a stop is noticed only when a read returns. A read that is
          // waiting on the server keeps the worker busy until data arrives.
          if (this.stopped) {
            part.delete();
            send(intent, "CANCELLED");
            return;
          }
          out.write(buffer, 0, count);
          downloaded += count;
          // One PROGRESS broadcast goes out per chunk of up to 8192 bytes, carrying the running
          // byte count.
          send(new Intent(intent).putExtra("com.syletra.kompakdev.extra.PROGRESS_BYTES", downloaded)
                  .putExtra("com.syletra.kompakdev.extra.TOTAL_BYTES", total), "PROGRESS");
        }
      }
      if (!part.renameTo(file)) {
        throw new IOException("Unable to write " + file);
      }
      send(intent, "DOWNLOADED");
    } catch (IOException e) {
      part.delete();
      send(new Intent(intent).putExtra("com.syletra.kompakdev.extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private void send(Intent request, String name) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syletra.kompakdev.FileDownloader.broadcast." + name)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
  }
}
