package com.google.android.apps.cultural;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.service.BackgroundService;
import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * What a phone does for the app and Robolectric leaves to the test: the content server (the
 * stand-in, on loopback, that the app's server preference points at) and the creation of the
 * background service when a screen binds it.
 */
public final class TestHost {

  private TestHost() {}

  /** Starts the stand-in content server of stubs/data and points the app at it. */
  public static ContentServer startContentServer() throws IOException {
    return startServer(new File("stubs/data"));
  }

  /** Starts the stand-in content server on a copy of stubs/data whose content.json is edited. */
  public static ContentServer startContentServer(UnaryOperator<String> edit) throws IOException {
    File data = Files.createTempDirectory("content").toFile();
    copy(new File("stubs/data"), data);
    Path json = new File(data, "content.json").toPath();
    Files.writeString(json, edit.apply(Files.readString(json)));
    return startServer(data);
  }

  private static ContentServer startServer(File data) throws IOException {
    ContentServer server = ContentServer.start(data);
    AndroidPreferences.get(RuntimeEnvironment.getApplication())
        .setNetworkBaseUrl(server.getBaseUrl());
    return server;
  }

  private static void copy(File from, File to) throws IOException {
    if (from.isDirectory()) {
      to.mkdirs();
      for (File file : from.listFiles()) {
        copy(file, new File(to, file.getName()));
      }
    } else {
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Creates the background service, as binding it would on a phone, and returns it. The app is
   * signed, as an installed app is.
   */
  public static BackgroundService createBackgroundService() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    info.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02})};
    shadowOf(app.getPackageManager()).installPackage(info);
    Intent intent = new Intent(app, BackgroundService.class);
    BackgroundService service =
        Robolectric.buildService(BackgroundService.class, intent).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, BackgroundService.class), service.onBind(intent));
    return service;
  }

  /** Runs the main looper until the app's background work has settled, up to the time. */
  public static void settle(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
  }

  /**
   * Runs the main looper until the app has made the count of players and the newest has started,
   * up to five seconds, and returns the newest.
   */
  public static ShadowMediaPlayer startedPlayer(List<ShadowMediaPlayer> players, int count)
      throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end && (players.size() < count
        || players.get(players.size() - 1).getState() != ShadowMediaPlayer.State.STARTED)) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
    return players.get(players.size() - 1);
  }

  /** Runs a call of the app on its provider thread, as the screens do, and waits for its result. */
  public static <T> T onProviderThread(Callable<ListenableFuture<T>> call) throws Exception {
    return CulturalApplication.get(RuntimeEnvironment.getApplication()).getProviderExecutor()
        .submit(call).get().get(10, TimeUnit.SECONDS);
  }

  /** Swipes a finger across the view from right to left. */
  public static void swipe(View view) {
    long start = SystemClock.uptimeMillis();
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    for (int i = 0; i < actions.length; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50 * i, actions[i],
          view.getWidth() * (0.8f - 0.3f * i), view.getHeight() / 2f, 0));
    }
  }

  /** The texts that the view and its visible children show. */
  public static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    if (view.getVisibility() == View.VISIBLE) {
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
        texts.add(((TextView) view).getText().toString());
      }
      if (view instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
          texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
      }
    }
    return texts;
  }
}
