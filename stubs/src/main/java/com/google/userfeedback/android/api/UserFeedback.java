// Stand-in for the user feedback API (com.google.userfeedback.android.api), which can't be had
// here: it keeps the reports it is sent, in order, so that a run can see them.
package com.google.userfeedback.android.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sends feedback reports. */
public class UserFeedback {

  private static final String TAG = "UserFeedback";
  private static final List<UserFeedbackSpec> SENT =
      Collections.synchronizedList(new ArrayList<UserFeedbackSpec>());

  /** The reports sent so far. */
  public static List<UserFeedbackSpec> getSentReports() {
    return new ArrayList<>(SENT);
  }

  /** Opens the feedback screen for the report; here the report is sent as it is. */
  public void startFeedback(UserFeedbackSpec spec, int resultCode) {
    send(spec, null);
  }

  /** Sends the report without asking the user. */
  public void silentSubmitFeedback(UserFeedbackSpec spec, String description) {
    send(spec, description);
  }

  private void send(UserFeedbackSpec spec, String description) {
    Log.i(TAG, "Feedback " + spec.categoryTag + (description == null ? "" : ": " + description));
    SENT.add(spec);
  }
}
