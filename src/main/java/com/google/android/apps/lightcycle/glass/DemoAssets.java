/*
 * Lists the app's top-level .jpg assets once, at construction, and sorts them by name. Each load
 * then copies the next asset in that list into a file, wrapping around at the end.
 * loadNextDemoPanoAsync does this copy on a background thread, into a fixed temp file in the given
 * cache directory. It then hands the source asset name and the destination path to the callback on
 * the UI thread. A fixed map pairs one pano asset name with a music track name. The index field is
 * the cursor that every load advances.
 */
package com.google.android.apps.lightcycle.glass;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.apps.lightcycle.util.Callback;
import com.google.android.apps.lightcycle.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DemoAssets {
  private static final String TAG = DemoAssets.class.getSimpleName();
  private static final String TEMP_FILE_NAME = "temp_pano.jpg";

  private final AssetManager assetManager;

  private final String[] panoFileNames;
  private final Map<String,String> musicTracks;
  /**
   * Starts at -1 so that the first load picks index 0.
   */
  private int index = -1;

  public DemoAssets(AssetManager assetManager) {
    this.assetManager = assetManager;
    this.panoFileNames = listPanos();
    this.musicTracks = listMusicTracks();

    Log.d(TAG, "Found demo panos: " + panoFileNames.length);
  }

  public static class CopiedPanoFile {
    public final String source;
    public final String destination;

    public CopiedPanoFile(String source, String destination) {
      this.source = source;
      this.destination = destination;
    }
  }

  public void loadNextDemoPanoAsync(File externalCacheDirectory,
      final Callback<CopiedPanoFile> callback) {
    // Every call writes to the same file name, so each load overwrites the previous copy.
    final File tempFile = new File(externalCacheDirectory, TEMP_FILE_NAME);
    AsyncTask<Void, Integer, CopiedPanoFile> loadPano =
      new AsyncTask<Void, Integer, CopiedPanoFile>() {
        @Override
        protected CopiedPanoFile doInBackground(Void... voids) {
          String sourceName = loadNextPano(tempFile);
          // sourceName is null if the copy failed, but the destination path is still reported.
          return new CopiedPanoFile(sourceName, tempFile.getAbsolutePath());
        }

        @Override
        protected void onPostExecute(CopiedPanoFile copiedPanoFile) {
          // onPostExecute runs on the UI thread, so the callback does too.
          callback.onCallback(copiedPanoFile);
        }
      };
    loadPano.execute();
  }

  public String loadNextPano(File destination) {
    // Wraps around: with three panos, successive calls use indices 0, 1, 2, 0.
    index = (index + 1) % panoFileNames.length;
    String panoFile = null;
    try {
      panoFile = panoFileNames[index];
      InputStream inputStream = assetManager.open(panoFile);
      FileUtil.storeFile(inputStream, destination);
    } catch (IOException e) {
      Log.e(TAG, e.getMessage(), e);
      // The index has already advanced, so the next call moves on to the following pano rather
      // than retrying this one.
      panoFile = null;
    }
    return panoFile;
  }

  public String getMusicTrackForPano(String panoName) {
    // Returns null for any pano without a mapped track.
    return musicTracks.get(panoName);
  }

  private Map<String,String> listMusicTracks() {
    Map<String,String> mapping = new HashMap<String, String>();
    mapping.put("first_panorama_redwoods.glassdemo.jpg", "jurassic_park_theme_song.glassdemo.mp3");
    return mapping;
  }

  private String[] listPanos() {
    String[] demoPanoAssets = null;
    try {
      // An empty path lists only the root of the assets folder, not its subfolders.
      demoPanoAssets = assetManager.list("");
      List<String> panoAssets = new ArrayList<String>();
      for (String assetName : demoPanoAssets) {
        if (assetName.endsWith(".jpg")) {
          panoAssets.add(assetName);
        }
      }
      // Sorting makes the cycling order alphabetical by asset name.
      Collections.sort(panoAssets);
      demoPanoAssets = panoAssets.toArray(new String[0]);
    } catch (IOException e) {
      Log.e(TAG, e.getMessage(), e);
      // On failure the constructor stores null as the pano list.
      demoPanoAssets = null;
    }
    return demoPanoAssets;
  }
}
