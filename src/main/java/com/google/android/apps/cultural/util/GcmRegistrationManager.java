package com.google.android.apps.cultural.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.apps.cultural.common.CulturalInfoUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.IOException;
import java.util.concurrent.Callable;

/** Class responsible for obtaining and managing registration ids from Google Cloud Messaging. */
public class GcmRegistrationManager {
    private static final String TAG = "ci.GcmHelper";
    private static final String PROPERTY_REG_ID = "_gcm_id";
    private static final String PROPERTY_APP_VERSION = "_gcm_ver";

    /**
     * Holds either a current id with no previous one, only a previous id after an app update, or
     * neither.
     */
    public static class GcmRegistration {
        public final String gcmRegistrationId;
        public final String previousGcmRegistrationId;

        public GcmRegistration(String gcmRegistrationId, String previousGcmRegistrationId) {
            this.gcmRegistrationId = gcmRegistrationId;
            this.previousGcmRegistrationId = previousGcmRegistrationId;
        }

        /**
         * Null and empty ids both count as not current.
         */
        public boolean isCurrent() {
            return !Strings.isNullOrEmpty(gcmRegistrationId);
        }
    }

    private static final boolean DEBUG = true;

    /**
     * This shared instance is returned whenever no id is stored.
     */
    private static final GcmRegistration NO_REGISTRATION = new GcmRegistration(null, null);

    private final Context context;
    private final GoogleCloudMessaging gcm;
    private final SharedPreferences sharedPreferences;
    private final String gcmSenderId;
    private final String propRegId;
    private final String propAppVersion;
    private final ListeningExecutorService executorService;

    public GcmRegistrationManager(Context context, String gcmSenderId, String prefix,
            ListeningExecutorService executorService, GoogleCloudMessaging gcm,
            SharedPreferences sharedPreferences) {
        this.context = context;
        this.gcmSenderId = gcmSenderId;
        // Preference keys are namespaced by the constructor's prefix, e.g. prefix "a" gives
        // "a_gcm_id" and "a_gcm_ver". Different prefixes keep entries apart in one
        // SharedPreferences.
        this.propRegId = prefix + PROPERTY_REG_ID;
        this.propAppVersion = prefix + PROPERTY_APP_VERSION;
        this.executorService = executorService;
        this.gcm = gcm;
        this.sharedPreferences = sharedPreferences;
    }

    /*
     * Checks that Google Play services is available. If the error is recoverable, shows the
     * error dialog and returns false; otherwise throws.
     */
    public boolean checkPlayServices(final Activity activity) {
        if (DEBUG) {
            Log.d(TAG, "Checking for play services availability");
        }
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        // Can we recover this error?
        if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            // Device doesn't support play services, game over
            Log.w(TAG, "This device is not supported.");
            // Non-recoverable statuses throw rather than return false. A false result therefore
            // always means a recovery dialog was shown.
            throw new UnsupportedOperationException("No play services support available");
        }

        // The activity receives the dialog's result under request code 1004. Cancelling the dialog
        // finishes the activity.
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                1004,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                });

        // Close the app when the dialog is dismissed.
        if (resultCode == ConnectionResult.SERVICE_INVALID) {
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
        }

        // The method returns false while the dialog is still showing, so the caller must not go on
        // to register.
        errorDialog.show();
        return false;
    }


    /** Returns the locally cached registration. Doesn't connect to Google.*/
    public GcmRegistration getLocalRegistration() {
        return getRegistration();
    }

    /**
     * Checks the current GCM registrationId for registration. If it exists and is
     * related to this app version, it is used. Otherwise performs a
     * registration flow.
     *
     * @return a future with the current GCM registration.
     */
    public ListenableFuture<GcmRegistration> checkAndObtainRegistration() {
        // Only a stored id saved under the current version code skips network registration.
        GcmRegistration registration = getRegistration();
        if (registration.isCurrent()) {
            return Futures.immediateFuture(registration);
        } else {
            return registerInBackground();
        }
    }

    private ListenableFuture<GcmRegistration> registerInBackground() {
        // gcm.register blocks on network I/O, so it runs on the supplied executor rather than the
        // caller's thread.
        return executorService.submit(new Callable<GcmRegistration>() {
            @Override
            public GcmRegistration call() throws IOException {
                try {
                    String gcmRegId = gcm.register(gcmSenderId);
                    Log.d(TAG, "GCM registration ok id=" + gcmRegId);

                    // Store the registration ID and app versionCode in the application's
                    // shared preferences.
                    int versionCode = CulturalInfoUtils.getVersionCode(context);
                    Log.d(TAG, "Saving regId on app version " + versionCode);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(propRegId, gcmRegId);
                    editor.putInt(propAppVersion, versionCode);
                    // commit() writes synchronously, which is acceptable here off the caller's
                    // thread. The id and version code are stored together in one commit.
                    editor.commit();

                    // A fresh registration never carries a previous id.
                    return new GcmRegistration(gcmRegId, null);
                } catch (IOException ioe) {
                    Log.w(TAG, "Error registering for GCM", ioe);
                    // The exception is rethrown so the returned future fails with the IOException.
                    throw ioe;
                }
            }
        });
    }

    private GcmRegistration getRegistration() {
        // A missing key and an empty stored id are treated the same.
        String previousGcmRegistrationId = sharedPreferences.getString(propRegId, "");
        if (previousGcmRegistrationId.isEmpty()) {
            Log.d(TAG, "No GCM registration found in prefs");
            return NO_REGISTRATION;
        }

        // If the app was updated, the stored id is only reported as the previous
        // registration and a new one has to be obtained.
        int prevRegisteredVersion = sharedPreferences.getInt(propAppVersion, Integer.MIN_VALUE);
        // A stored id without a saved version reads as Integer.MIN_VALUE, which is reported as
        // outdated.
        int currVersion = CulturalInfoUtils.getVersionCode(context);
        // The logged numbers are the current version, then the stored one, e.g. "(42/41)".
        Log.d(TAG, String.format("%s GCM registration found in prefs (%d/%d)",
                (prevRegisteredVersion == currVersion) ? "Current" : "Outdated", currVersion,
                        prevRegisteredVersion));
        if (prevRegisteredVersion != currVersion) {
            // After an app update the stored id is exposed only as previous. isCurrent() is then
            // false, so checkAndObtainRegistration registers again.
            return new GcmRegistration(null, previousGcmRegistrationId);
        }
        return new GcmRegistration(previousGcmRegistrationId,  null);
    }
}
