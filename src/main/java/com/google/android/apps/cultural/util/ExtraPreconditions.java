/*
 * Provides runtime checks on the current thread and on Google Play services. When a check fails,
 * it logs a RuntimeException under TAG and then throws it. The thread checks compare the current
 * thread with the main looper's thread and consult SharedExtraPreconditions so test threads can be
 * exempted.
 */
package com.google.android.apps.cultural.util;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/** This contains utility method to check different types of preconditions in the code. */
public class ExtraPreconditions {

    private static final String TAG = "ci.ExtraPreconditions";
    /** Checks the method runs in the app's main thread. */
    public static void checkMainThread() {
        // Passes on the main thread or whenever SharedExtraPreconditions reports a test thread;
        // the message lists both accepted threads and the actual one.
        if (!SharedExtraPreconditions.isTestThread() && !isMainThread()) {
            String message = String.format("Wrong thread [expected=%s or =%s, actual=%s]",
                    Looper.getMainLooper().getThread(), SharedExtraPreconditions.getTestThread(),
                    Thread.currentThread());
            RuntimeException runtimeException = new RuntimeException(message);
            Log.e(TAG, message, runtimeException);
            throw runtimeException;
        }
    }

    /** Checks the method does NOT run in the app's main thread. */
    public static void checkNotMainThread() {
        // A test thread is exempt here only when main-thread use is also allowed for tests;
        // otherwise the main-thread comparison below still applies.
        if (SharedExtraPreconditions.isTestThread() && SharedExtraPreconditions.isMainThreadAllowedForTest()) {
            return;
        }
        if (isMainThread()) {
            String message = String.format("Wrong thread [not expecting=%s or =%s]",
                    Thread.currentThread(), SharedExtraPreconditions.getTestThread());
            RuntimeException runtimeException = new RuntimeException(message);
            Log.e(TAG, message, runtimeException);
            throw runtimeException;
        }
    }

    private static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }


    /** Checks Google Play services is available. */
    public static void checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Every status other than SUCCESS throws, including ones the user could recover from, and
        // the numeric status goes into the message.
        if (resultCode != ConnectionResult.SUCCESS) {
            throw new RuntimeException("GooglePlayServices required but not available. Status: " +
                            resultCode);
        }
    }
}
