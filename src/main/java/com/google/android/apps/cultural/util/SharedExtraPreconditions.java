/*
 * Guards code against running on the wrong thread by comparing the current thread's group with the
 * executor group named by each check method. A test can register one thread or one thread group
 * that passes every check. That registration is static and stays until resetTestThread clears it.
 * A separate static flag records whether main-thread use is allowed in tests.
 */
package com.google.android.apps.cultural.util;

import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

/** Additional preconditions statements for use in debugging and testing. */
public class SharedExtraPreconditions {

  private static final String TAG = "ci.SharedExtraPreconditions";

  private static Thread testThread;
  private static ThreadGroup testThreadGroup;

  // Variable that can be set from tests to override a main thread check.
  private static boolean allowMainThreadForTest = false;

  public static void checkBackgroundThread() {
    checkThreadGroupName(CulturalExecutors.BACKGROUND_UI_THREAD_GROUP);
  }

  public static void checkProviderThread() {
    checkThreadGroupName(CulturalExecutors.PROVIDER_THREAD_GROUP);
  }

  public static void checkNetworkSchedulerThread() {
    checkThreadGroupName(CulturalExecutors.NETWORK_SCHEDULER_THREAD_GROUP);
  }

  public static void checkRenderThread() {
    checkThreadGroupName(CulturalExecutors.RENDERER_THREAD_GROUP);
  }

  public static void checkNetworkPoolThread() {
    checkThreadGroupName(CulturalExecutors.NETWORK_THREAD_GROUP);
  }

  public static void checkNetworkSchedulerOrPoolThread() {
    checkThreadGroupName(
        CulturalExecutors.NETWORK_SCHEDULER_THREAD_GROUP, CulturalExecutors.NETWORK_THREAD_GROUP);
  }

  public static void checkAudioThread() {
    checkThreadGroupName(CulturalExecutors.AUDIO_THREAD_GROUP);
  }

  /**
   * Passes when the current thread's group equals any expected group, or when the current thread
   * is the registered test thread or belongs to the test group. If no groups are given, only a
   * test thread passes.
   */
  public static void checkThreadGroupName(ThreadGroup... expectedGroups) {
    boolean inExpectedGroup = false;
    for (ThreadGroup group : Lists.newArrayList(expectedGroups)) {
      if (group.equals(Thread.currentThread().getThreadGroup())) {
        inExpectedGroup = true;
        break;
      }
    }

    if (!inExpectedGroup && !isTestThread()) {
      String expectedGroupsString = Joiner.on(',').join(expectedGroups);
      RuntimeException e =
          new RuntimeException(
              "Wrong thread [expectedGroup="
                  + expectedGroupsString
                  + ", actual="
                  + Thread.currentThread()
                  + "]");
      // Logging before the throw puts the stack trace in the log even if a caller catches the
      // exception.
      Log.w(TAG, "Wrong Thread (message should be duplicated by the external caller)", e);
      throw e;
    }
  }

  public static void setTestThreadToCurrent() {
    setTestThread(Thread.currentThread());
  }

  public static void setTestGroup(ThreadGroup group) {
    testThreadGroup = group;
  }

  public static void setTestThread(Thread thread) {
    testThread = thread;
  }

  public static Thread getTestThread() {
    return testThread;
  }

  public static void resetTestThread() {
    setTestThread(null);
    setTestGroup(null);
  }

  /**
   * After resetTestThread both fields are null and equals(null) is false, so this returns false
   * for every thread.
   */
  public static boolean isTestThread() {
    return Thread.currentThread().equals(testThread)
        || Thread.currentThread().getThreadGroup().equals(testThreadGroup);
  }

  /**
   * checkThreadGroupName never reads this flag; it only reports what setAllowMainThreadForTest
   * stored.
   */
  public static boolean isMainThreadAllowedForTest() {
    return allowMainThreadForTest;
  }

  /**
   * Useful allowing a component with a main thread check to be allowed to run from main thread in a
   * test.
   */
  public static void setAllowMainThreadForTest(boolean shouldAllowMainThreadForTest) {
    allowMainThreadForTest = shouldAllowMainThreadForTest;
  }
}
