package com.google.android.apps.cultural.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** The app's private files. */
public interface FileHelper {

  /** The names of the app's private files, or null. */
  String[] packageFileList();

  FileInputStream openFileInput(String name) throws FileNotFoundException;

  FileOutputStream openFileOutput(String name) throws FileNotFoundException;

  boolean deleteFile(String name);
}
