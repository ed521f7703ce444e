package com.google.android.apps.cultural.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalInfoUtils;
import com.google.android.apps.cultural.util.DisplayUtil;
import com.google.android.apps.cultural.util.IntentHandler;

/**
 * Indicates that the installed app version is not accepted anymore.
 */
public class ForceUpdateActivity extends Activity {
  private IntentHandler intentHandler;

  public static Intent createIntent(Context context) {
    Intent intent = new Intent(context, ForceUpdateActivity.class);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.force_update);
    DisplayUtil.setOrientationFromResources(this);
    intentHandler = new IntentHandler(this);
    findViewById(R.id.update_btn).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The only action offered is opening the store listing to update.
            intentHandler.fireGooglePlayStore();
          }
        });
  }

  /**
   * @param activity the {@link Activity} to be called from
   * @return {@code true} iff the activity is aware that the installed app
   * version is obsolete. Call from onCreate() since the app should not
   * continue after this if true is returned
   */
  public static boolean check(Activity activity) {
    // The installed version must exceed both the locally recorded and the server-reported obsolete
    // codes. For example, with 42 recorded, version 42 is blocked and 43 passes.
    int oldObsoleteVersion =
        CulturalApplication.get(activity).getAndroidPreferences()
        .getObsoleteVersionCode();
    int oldObsoleteVersionServer =
        CulturalApplication.get(activity).getAndroidPreferences()
        .getObsoleteVersionCodeServer();
    int currentVersion = CulturalInfoUtils.getVersionCode(activity);
    boolean isOK = currentVersion > oldObsoleteVersion
        && currentVersion > oldObsoleteVersionServer;
    if (isOK) {
      return false;
    }
    Intent intent = new Intent(activity, ForceUpdateActivity.class);
    // This only starts the update screen. The caller must finish itself when true is returned.
    activity.startActivity(intent);
    return true;
  }
}
