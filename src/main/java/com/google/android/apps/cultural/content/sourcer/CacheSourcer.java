/*
 * Stores each entry's bytes as a file named by its id in one directory and reads them back,
 * keeping a running total of file sizes in currentCacheSize. Reads refresh a file's modification
 * time. When a put pushes the total past maxCacheSize, trimCache deletes the least recently read
 * or written files first. get and put both begin with
 * SharedExtraPreconditions.checkProviderThread() and ensureCacheDirectoryExists. The size counter
 * is recounted from disk whenever a write fails or the directory is created or cleared.
 */
package com.google.android.apps.cultural.content.sourcer;

import android.util.Log;

import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CacheSourcer implements WritableSourcer {

  private static final String TAG = "ci.CacheSourcer";

  /**
   * Orders files by modification time, oldest first.
   */
  private static final Comparator<File> LAST_MODIFIED_COMPARATOR =
      new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
          return Longs.compare(lhs.lastModified(), rhs.lastModified());
        }
      };

  private final File cacheDirectory;
  private final long maxCacheSize;

  /**
   * A running estimate that put updates step by step and that updateCacheSize and trimCache
   * recount from disk.
   */
  private long currentCacheSize;

  public CacheSourcer(File cacheDirectory, long maxCacheSize) {
    Preconditions.checkNotNull(cacheDirectory);
    Preconditions.checkArgument(maxCacheSize >= 0);

    this.cacheDirectory = cacheDirectory;
    this.maxCacheSize = maxCacheSize;
    updateCacheSize();
  }

  private void updateCacheSize() {
    currentCacheSize = 0;
    File[] fileArray = cacheDirectory.listFiles();
    // listFiles returns null when the directory is missing or unreadable, which leaves the size at
    // 0.
    if (fileArray == null) {
      return;
    }
    List<File> files = Arrays.asList(fileArray);
    for (File file : files) {
      currentCacheSize += file.length();
    }
  }

  @Override
  public ListenableFuture<byte[]> get(SourceEntry sourceEntry) {
    SharedExtraPreconditions.checkProviderThread();
    ensureCacheDirectoryExists();

    File cacheFile = new File(cacheDirectory, sourceEntry.id);

    FileInputStream in;
    try {
      in = new FileInputStream(cacheFile);
    } catch (FileNotFoundException e) {
      // A missing file is a cache miss, reported as a successful future of null.
      return Futures.immediateCheckedFuture(null);
    }
    DataInputStream dis = new DataInputStream(in);
    // The buffer is sized from the file length cast to int.
    byte[] fileContents = new byte[(int) cacheFile.length()];
    try {
      dis.readFully(fileContents);
    } catch (IOException e) {
      Log.e(TAG, "Unable to read cache file", e);
      fileContents = null;
    }
    // The file is touched even after a failed read, which marks it as recently used for trimCache.
    cacheFile.setLastModified(System.currentTimeMillis());
    try {
      dis.close();
    } catch (IOException e) {
      Log.e(TAG, "Unable to close cache file", e);
    }
    return Futures.immediateCheckedFuture(fileContents);
  }

  @Override
  public void put(SourceEntry sourceEntry) {
    SharedExtraPreconditions.checkProviderThread();
    ensureCacheDirectoryExists();

    File cacheFile = new File(cacheDirectory, sourceEntry.id);

    // The old file's size is subtracted before the file is overwritten, so a replacement is not
    // counted twice.
    if (cacheFile.exists()) {
      currentCacheSize -= cacheFile.length();
    }

    FileOutputStream out;
    try {
      out = new FileOutputStream(cacheFile);
    } catch (FileNotFoundException e) {
      Log.e(TAG, "Unable to create cache file", e);
      updateCacheSize();
      return;
    }
    DataOutputStream dos = new DataOutputStream(out);
    try {
      dos.write(sourceEntry.bytes);
      currentCacheSize += sourceEntry.bytes.length;
    } catch (IOException e) {
      Log.e(TAG, "Unable to write cache file", e);
      cacheFile.delete();
      updateCacheSize();
    }
    try {
      dos.close();
    } catch (IOException e) {
      Log.e(TAG, "Unable to close cache file", e);
      cacheFile.delete();
    }

    // With maxCacheSize 0, any non-empty write triggers a trim that deletes files, oldest first,
    // until the total reaches zero.
    if (currentCacheSize > maxCacheSize) {
      trimCache();
    }
  }

  @Override
  public void clearAllCachedData() {
    if (cacheDirectory.exists()) {
      for (File file : cacheDirectory.listFiles()) {
        file.delete();
      }
      updateCacheSize();
    }
  }

  private void ensureCacheDirectoryExists() {
    if (!cacheDirectory.exists()) {
      cacheDirectory.mkdir();
      updateCacheSize();
    }
  }

  /** Deletes the least recently used files until the cache fits into the maximum size. */
  private void trimCache() {

    // Recounts from disk before trimming. For example, with a maximum of 100 and files of 40
    // (oldest), 50 and 30, the total is 120; deleting the 40-byte file leaves 80 and the loop
    // stops.
    List<File> files = Arrays.asList(cacheDirectory.listFiles());
    currentCacheSize = 0;
    for (File file : files) {
      currentCacheSize += file.length();
    }
    Collections.sort(files, LAST_MODIFIED_COMPARATOR);
    int index = 0;
    while (currentCacheSize > maxCacheSize && index < files.size()) {
      File file = files.get(index);
      currentCacheSize -= file.length();
      // A file that cannot be deleted keeps its size counted, and the loop moves on to the next
      // newest file.
      if (!file.delete()) {
        Log.e(TAG, "Unable to delete file " + file.getAbsolutePath());
        currentCacheSize += file.length();
      }
      index++;
    }
  }
}
