/*
 * Runs File.delete for each path on AsyncTask's background executor and gives one combined result
 * to a callback on the main thread.
 */
package com.syletra.kompakdev;

import android.os.AsyncTask;

import java.io.File;

/**
 * This deletes the paths given to execute off the main thread, then tells its callback on the main
 * thread whether all of them were deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  interface DeleteCallback {
    void onDeleted(boolean success);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      // The &= keeps trying later paths after a failure. An empty path list gives true.
      success &= new File(path).delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (this.callback != null) {
      this.callback.onDeleted(success);
    }
  }
}
