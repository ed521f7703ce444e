/*
 * Implements FileHelper by forwarding each call to the wrapped Context's private file storage.
 * Callers can list, read, write and delete the app's files without holding a Context themselves.
 */
package com.google.android.apps.cultural.io;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** The private files of a {@link Context}. */
public class AndroidFileHelper implements FileHelper {

  private final Context context;

  public AndroidFileHelper(Context context) {
    this.context = context;
  }

  @Override
  public String[] packageFileList() {
    return context.fileList();
  }

  @Override
  public FileInputStream openFileInput(String name) throws FileNotFoundException {
    return context.openFileInput(name);
  }

  @Override
  public FileOutputStream openFileOutput(String name) throws FileNotFoundException {
    // Context.MODE_PRIVATE keeps the file private to this app and replaces any existing content
    // instead of appending to it.
    return context.openFileOutput(name, Context.MODE_PRIVATE);
  }

  @Override
  public boolean deleteFile(String name) {
    return context.deleteFile(name);
  }
}
