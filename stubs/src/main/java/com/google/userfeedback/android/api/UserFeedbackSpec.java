// Stand-in for the user feedback API (com.google.userfeedback.android.api), which can't be had
// here: what a feedback report holds.
package com.google.userfeedback.android.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/** The contents of one feedback report. */
public class UserFeedbackSpec {

  public final Context context;
  public final String logFilter;
  public final String categoryTag;
  public final Map<String, byte[]> productSpecificData = new LinkedHashMap<>();
  public UserFeedbackCrashBuilder.CrashData crashData;
  boolean runningAppsEnabled = true;
  UiConfigurationOptions uiConfigurationOptions;

  /** A report about the screen of the activity. */
  public UserFeedbackSpec(Activity activity, View view, String logFilter, String categoryTag) {
    this(activity, activity, null, logFilter, categoryTag, null, true);
  }

  public UserFeedbackSpec(Activity activity, Context context, Bitmap screenshot, String logFilter,
      String categoryTag, String description, boolean includeScreenshot) {
    this.context = context;
    this.logFilter = logFilter;
    this.categoryTag = categoryTag;
  }

  /** Attaches data under the name, of the MIME type. */
  public void addProductSpecificBinaryData(String name, String mimeType, byte[] data) {
    productSpecificData.put(name + ";" + mimeType, data);
  }

  public void setUiConfigurationOptions(UiConfigurationOptions options) {
    uiConfigurationOptions = options;
  }

  public void setRunningAppsEnabled(boolean enabled) {
    runningAppsEnabled = enabled;
  }

  public void setCrashData(UserFeedbackCrashBuilder.CrashData crashData) {
    this.crashData = crashData;
  }
}
