package com.google.android.apps.cultural;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import stubs.contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as a phone would: the application from the manifest,
 * then an activity (the launcher unless -Dstart.activity names another, with -Dstart.extras as
 * key=value pairs separated by commas; -Dstart.log=true prints the log). Prints the texts on the screen and saves a screenshot to
 * target/screens/. The stand-in content server serves the app. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

  @Test
  public void start() throws Exception {
    if (Boolean.getBoolean("start.log")) {
      ShadowLog.stream = System.out;
    }
    String name = System.getProperty("start.activity", "activity.ExhibitListActivity");
    Class<?> activityClass = Class.forName("com.google.android.apps.cultural." + name);
    ContentServer server = TestHost.startContentServer();
    TestHost.createBackgroundService();
    Intent intent = new Intent();
    String extras = System.getProperty("start.extras", "");
    for (String pair : extras.split(",")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
      }
    }
    @SuppressWarnings("unchecked")
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity((Class<? extends Activity>) activityClass, intent);
    Activity activity = controller.setup().get();
    TestHost.settle(Long.getLong("start.settle", 3000));
    View root = activity.getWindow().getDecorView();
    System.out.println("Screen " + activityClass.getSimpleName() + ":");
    for (String text : TestHost.texts(root)) {
      System.out.println("  " + text);
    }
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File dir = new File("target/screens");
    dir.mkdirs();
    File file = new File(dir, activityClass.getSimpleName() + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + file.getAbsolutePath());
    server.stop();
  }

}
