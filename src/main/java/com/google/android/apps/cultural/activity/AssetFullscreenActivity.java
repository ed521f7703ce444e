/*
 * Full-screen activity that shows one asset as a zoomable bitmap, a panorama or a microscope view,
 * depending on which callback the controller makes. onCreate builds the controller from the extras
 * written by createIntent and binds a background service proxy for the whole activity life. The
 * activity acts as the controller's UI only between onStart and onStop, and its callbacks reveal
 * the matching view, open a browser or fire a share. Menu entries appear only when the controller
 * reports sharing or problem reporting as possible.
 */
package com.google.android.apps.cultural.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.controller.AssetFullscreenController;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.AssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.ShareData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.streetview.PanoTileSet;
import com.google.android.apps.cultural.ui.MicroscopeImageView;
import com.google.android.apps.cultural.ui.PanoramaAssetView;
import com.google.android.apps.cultural.ui.ZoomableImageView;
import com.google.android.apps.cultural.ui.controller.MicroscopeImageViewManager;
import com.google.android.apps.cultural.util.DisplayUtil;
import com.google.android.apps.cultural.util.IntentHandler;
import com.google.android.apps.lightcycle.viewer.PanoramaImage;
import com.google.android.apps.lightcycle.viewer.PanoramaView;
import com.google.common.base.Preconditions;

public class AssetFullscreenActivity extends Activity implements AssetFullscreenController.UI {
  private static final String TAG = "ci.AssetFullScreen";
  private static final boolean DEBUG = false;

  private static final String EXTRA_ASSET_DATA = "asset-data";
  private static final String EXTRA_SHARE_DATA = "share-data";
  private static final String EXTRA_POSITION = "position";

  private ZoomableImageView imageView;

  private PanoramaAssetView panoramaAssetView;

  private AssetFullscreenController controller;
  private BackgroundServiceProxy backgroundServiceProxy;
  private ActionBar actionBar;
  private MicroscopeImageView microscopeView;
  private View progressBar;
  private View panoramaCopyright;
  private IntentHandler intentHandler;

  /**
   * Both data arguments are checked before being stored, so a null asset or share data throws
   * NullPointerException here rather than failing later in onCreate. The position is read back
   * with a default of 0.
   */
  public static Intent createIntent(Context context, AssetData assetData, ShareData shareData,
      int position) {
    Intent intent = new Intent(context, AssetFullscreenActivity.class);
    intent.putExtra(EXTRA_ASSET_DATA, Preconditions.checkNotNull(assetData));
    intent.putExtra(EXTRA_SHARE_DATA, Preconditions.checkNotNull(shareData));
    intent.putExtra(EXTRA_POSITION, position);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.asset_fullscreen);
    DisplayUtil.setOrientationFromResources(this);
    CulturalApplication app = CulturalApplication.get(this);
    backgroundServiceProxy = new BackgroundServiceProxy(app);
    // Bound here and unbound in onDestroy, so the binding lasts from creation to destruction, not
    // just while the activity is visible.
    backgroundServiceProxy.bind(this);
    intentHandler = new IntentHandler(this);
    controller = new AssetFullscreenController(
        (AssetData) getIntent().getParcelableExtra(EXTRA_ASSET_DATA),
        (ShareData) getIntent().getParcelableExtra(EXTRA_SHARE_DATA),
        getIntent().getIntExtra(EXTRA_POSITION, 0),
        backgroundServiceProxy,
        app.getMainExecutor_2());
    // Saved state is handed over only after the controller has been built from the intent extras.
    // On a fresh launch the bundle is null and nothing is restored.
    if (savedInstanceState != null) {
      controller.restoreState(savedInstanceState);
    }
    actionBar = getActionBar();
    // A transparent drawable replaces the launcher icon and the title is hidden, leaving the
    // action bar with only its menu items.
    actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
    actionBar.setDisplayShowTitleEnabled(false);

    // These fields are used by the UI callbacks, which the controller can reach only after bindUI
    // in onStart, by which time they are set.
    imageView = (ZoomableImageView) findViewById(R.id.image);
    panoramaAssetView = (PanoramaAssetView) findViewById(R.id.panorama_view);
    panoramaCopyright = findViewById(R.id.panorama_copyright_view);
    microscopeView = (MicroscopeImageView) findViewById(R.id.microscope);
    progressBar = findViewById(R.id.loading_progress_bar);
    intentHandler = new IntentHandler(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu reflects controller state when the menu is created. An item is added only if its
    // check passes.
    if (controller.isSharingPossible()) {
      MenuItem shareItem = menu.add(R.string.menu_share).setIcon(R.drawable.ic_share_actionbar_white)
          .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              controller.share();
              return true;
            }
          });
      shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    if (controller.isReportProblemPossible()) {
      menu.add(R.string.report_streetview_problem)
              .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                  // Yaw and pitch are read from the panorama view at click time, so the report
                  // describes what the user is looking at.
                  controller.reportStreetviewProblem(
                          panoramaAssetView.getYawDegree(),
                          panoramaAssetView.getPitchDegrees());
                  return true;
                }
              })
              .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The home button navigates up to the parent activity. Other items fall through to the
      // default handling.
      case android.R.id.home:
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Controller state goes into the same bundle that onCreate passes to restoreState.
    controller.saveState(outState);
  }

  @Override
  protected void onDestroy() {
    backgroundServiceProxy.unbind(this);
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The UI is attached here and detached in onStop, so callbacks reach the views only while the
    // activity is started. Tracking start and stop use the same exhibit, asset and position.
    controller.bindUI(this);
    CulturalEasyTracker.getInstance().activityStart(this,
        controller.getAssetData().getResourceKey().getExhibitId(),
        controller.getAssetData().getResourceKey().getAssetId(),
        controller.getPosition(),
        backgroundServiceProxy);
  }

  @Override
  protected void onStop() {
    CulturalEasyTracker.getInstance().activityStop(this,
        controller.getAssetData().getResourceKey().getExhibitId(),
        controller.getAssetData().getResourceKey().getAssetId(),
        controller.getPosition(),
        backgroundServiceProxy);
    // Tracking stops before the UI is unbound, while the controller still holds the same asset and
    // position reported at start.
    controller.unbindUI();
    super.onStop();
  }

  @Override
  public void showBitmap(Bitmap bitmap) {
    imageView.setVisibility(View.VISIBLE);
    imageView.setImageBitmap(bitmap);
  }

  @Override
  public void showPanorama(PanoAssetData panoAssetData, PanoramaImage panoramaImage) {
    panoramaAssetView.setVisibility(View.VISIBLE);

    // For a PanoTileSet provider, the panorama's own yaw is subtracted from the street-view
    // heading, and the loop wraps negative results. For example, heading 30 with pano yaw 90 gives
    // -60, then 300. Other providers keep an offset of 0. Values of 360 or more are not reduced.
    float heading = (float) panoAssetData.getStreetView().getHeading();
    float yawDegreeOffset = 0;
    if (panoramaImage.getTileProvider() instanceof PanoTileSet) {
      yawDegreeOffset = (float) ((PanoTileSet)
              panoramaImage.getTileProvider()).getMetadata().getPanoYawDegrees();
      heading -= yawDegreeOffset;
    }
    while (heading < 0) {
      heading += 360;
    }
    PanoramaView panoramaView = new PanoramaView(this, panoramaImage, false);
    panoramaAssetView.setPanorama(panoramaView, panoAssetData, yawDegreeOffset);

    // The street-view pitch is negated before it is given to the view, and the horizontal field of
    // view is truncated to whole degrees.
    panoramaAssetView.setHomePosition(
        heading,
        (float) -panoAssetData.getStreetView().getPitch(),
        (int) panoAssetData.getStreetView().getHorizontalFovDegrees());
    panoramaCopyright.setVisibility(View.VISIBLE);
  }

  @Override
  public void showBrowser(Uri uri) {
    intentHandler.fireBrowser(uri);
  }

  @Override
  public void showBitmap(Bitmap bitmap, float x, float y, float scale1, float scale2) {
    imageView.setVisibility(View.VISIBLE);
    // This overload passes the position and both scale factors unchanged to the image view.
    imageView.setImageBitmap(bitmap, x, y, scale1, scale2);
  }

  @Override
  public void showShare(ShareData shareData) {
    intentHandler.fireShare(this, shareData);
  }

  @Override
  public void setMicroscopeManager(MicroscopeImageViewManager manager) {
    microscopeView.setVisibility(View.VISIBLE);
    // The shared loading progress bar is given to the microscope view, which then manages it
    // through the supplied manager.
    microscopeView.setProgressBar(progressBar);
    microscopeView.setManager(manager);
  }
}
