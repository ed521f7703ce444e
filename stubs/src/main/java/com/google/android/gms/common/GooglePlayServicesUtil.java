// Stand-in for Play services' GooglePlayServicesUtil (com.google.android.gms.common), which is not
// served: Play services count as available when their package is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/** Checks that Play services can be used. */
public final class GooglePlayServicesUtil {

  public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

  public static int isGooglePlayServicesAvailable(Context context) {
    try {
      boolean enabled = context.getPackageManager()
          .getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
      return enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
    } catch (PackageManager.NameNotFoundException e) {
      return ConnectionResult.SERVICE_MISSING;
    }
  }

  /** Missing, outdated and disabled services can be resolved by the user; others can't. */
  public static boolean isUserRecoverableError(int errorCode) {
    return errorCode == ConnectionResult.SERVICE_MISSING
        || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        || errorCode == ConnectionResult.SERVICE_DISABLED;
  }

  /**
   * The dialog's button opens the system's page for the Play services package, whose result the
   * activity receives under the request code.
   */
  public static Dialog getErrorDialog(int errorCode, final Activity activity,
      final int requestCode, DialogInterface.OnCancelListener cancelListener) {
    return new AlertDialog.Builder(activity)
        .setMessage("Google Play services are not available (" + errorCode + ").")
        .setPositiveButton(errorCode == ConnectionResult.SERVICE_DISABLED ? "Enable"
            : errorCode == ConnectionResult.SERVICE_MISSING ? "Install" : "Update",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                activity.startActivityForResult(
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", GOOGLE_PLAY_SERVICES_PACKAGE, null)),
                    requestCode);
              }
            })
        .setOnCancelListener(cancelListener)
        .create();
  }

  private GooglePlayServicesUtil() {}
}
