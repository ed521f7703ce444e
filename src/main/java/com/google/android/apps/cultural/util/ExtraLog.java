/*
 * Attaches a callback to a future that logs the given message at debug level with a SUCCESS or
 * FAILURE suffix once the future completes.
 */
package com.google.android.apps.cultural.util;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class ExtraLog {

    // Logs whether the future succeeded or failed once it completes.
    public static <T> void d(final String tag, final String msg, ListenableFuture<T> future) {
        {
            FutureCallback<T> futureCallback = new FutureCallback<T>() {
                @Override
                public void onSuccess(T result) {
                    // String.valueOf turns a null message into the text "null", so concat never
                    // fails on it; neither the result value nor the failure's Throwable is logged.
                    Log.d(tag, String.valueOf(msg).concat(" - SUCCESS"));
                }
                @Override
                public void onFailure(Throwable t) {
                    Log.d(tag, String.valueOf(msg).concat(" - FAILURE"));
                }
            };
            Futures.addCallback(future, futureCallback);
        }
    }

}
