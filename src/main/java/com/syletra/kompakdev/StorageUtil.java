/*
 * A static helper for checking external storage state; its private constructor keeps it from being
 * instantiated.
 */
package com.syletra.kompakdev;

import android.os.Environment;

final class StorageUtil {
  private StorageUtil() {
  }

  /**
   * Whether external storage, where the cache folder lies, is mounted writable.
   */
  static boolean isWritable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
