/*
 * Wraps a PanoramaView inside an inflated container and keeps a home yaw, pitch and field of view
 * that are applied to the current panorama and to each new one given to setPanorama. A yaw offset
 * supplied with the panorama is removed from the yaw reported by getYawDegree and added to the yaw
 * sent in a Street View problem report. Single taps are turned into clicks on this view by a
 * gesture detector that sees touch events before the children do.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.streetview.StreetviewUriBuilder;
import com.google.android.apps.lightcycle.viewer.PanoramaView;

import java.util.Locale;

/**
 * A view which contains a PanoramaView.
 */
public class PanoramaAssetView extends FrameLayout {
  private static final String TAG = "PanoramaAssetView";
  private static final boolean DEBUG = false;

  private PanoramaView panorama;
  private float homeYawDegrees = 0;
  private float homePitchDegrees = 0;
  /**
   * Defaults apply until setHomePosition is called: yaw 0, pitch 0 and a 90 degree field of view.
   */
  private int homeFieldOfViewDegrees = 90;

  private PanoramaViewHolder panoramaViewHolder;
  private GestureDetector gestureDetector;
  private PanoAssetData currentPanoramaAssetData;
  /**
   * Degrees between the panorama's raw yaw and the yaw exposed to callers.
   */
  private double currentPanoramaYawOffset;

  public PanoramaAssetView(Context context) {
    super(context);
    inflateLayout(context);
  }

  public PanoramaAssetView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflateLayout(context);
  }

  public PanoramaAssetView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    inflateLayout(context);
  }

  private void inflateLayout(final Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.panorama_asset, this, true);
    panoramaViewHolder = new PanoramaViewHolder(view);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        performClick();
        return true;
      }
    });
  }

  /**
   * Set the initial heading, pitch, and field of view of the panorama.
   */
  public void setHomePosition(float yawDegrees, float pitchDegrees, int fovDegrees) {
    homeYawDegrees = yawDegrees;
    homePitchDegrees = pitchDegrees;
    homeFieldOfViewDegrees = fovDegrees;

    // Values are always stored so a later setPanorama uses them; a panorama that is already shown
    // is updated and rerendered at once.
    if (panorama != null) {
      panorama.setYawDegrees(yawDegrees);
      panorama.setPitchDegrees(pitchDegrees);
      panorama.setFovDegrees(fovDegrees);
      panorama.requestRender();
    }
  }

  /**
   * Displays the given panorama image.
   */
  public void setPanorama(
      final PanoramaView view, final PanoAssetData assetData, double yawOffset) {
    // Removing all children first means the container holds only the newest panorama.
    panoramaViewHolder.panoContainer.removeAllViews();
    panoramaViewHolder.panoContainer.addView(view);
    view.setCompassModeEnabled(false);
    view.setAutoSpinTapEnabled(false);

    view.setPitchDegrees(homePitchDegrees);
    view.setYawDegrees(homeYawDegrees);
    view.setFovDegrees(homeFieldOfViewDegrees);

    panorama = view;
    currentPanoramaAssetData = assetData;
    currentPanoramaYawOffset = yawOffset;
    view.setVisibility(VISIBLE);
  }

  public double getYawDegree() {
    // Requires a panorama to be set; with a raw yaw of 100 and an offset of 30 it returns 70.
    return panorama.getYawDegrees() - currentPanoramaYawOffset;
  }

  public double getPitchDegrees() {
    return panorama.getPitchDegrees();
  }

  PanoramaView getPanorama() {
    return panorama;
  }

  public void onDestroy() {
    if (panorama != null) {
      panorama.onDestroy();
      // Cleared so the null checks in setHomePosition, reportStreetviewProblem and setVisibility
      // skip the destroyed view.
      panorama = null;
    }
  }

  public void reportStreetviewProblem() {
    if (currentPanoramaAssetData != null && panorama != null) {
      // Needs both asset data and a panorama; the report uses the raw yaw plus the offset and the
      // default locale, and opens the URI with an ACTION_VIEW intent.
      Uri reportUri = StreetviewUriBuilder.forReportPanoIssue(
          currentPanoramaAssetData.getStreetView().getPanoId(),
          panorama.getYawDegrees() + (float) currentPanoramaYawOffset,
          panorama.getPitchDegrees(),
          currentPanoramaAssetData.getStreetView().getHorizontalFovDegrees(),
          Locale.getDefault().toString());
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, reportUri);
      getContext().startActivity(browserIntent);
    }
  }

  @Override public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    if (panorama != null) {
      // Passes the visibility down so the panorama child matches this container.
      panorama.setVisibility(visibility);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Every event goes through the detector; the event is taken from the panorama child only when
    // the detector reports it handled, otherwise the child receives it.
    return gestureDetector.onTouchEvent(event);
  }

  private static class PanoramaViewHolder {
    private final ViewGroup panoContainer;

    public PanoramaViewHolder(View view) {
      panoContainer = (ViewGroup) view.findViewById(R.id.pano_container);
    }
  }
}
