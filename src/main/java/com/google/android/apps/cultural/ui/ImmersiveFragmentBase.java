/*
 * Shared base for immersive asset fragments. After the inherited view is created it finds the
 * caption widget, gives it the child fragment manager and restores an expanded drawer. Once the
 * exhibit controller exists it builds the microscope, asset widget and caption managers and
 * restores manipulation mode. onStart binds the caption manager to the widget, onPause releases
 * the YouTube video, and onSaveInstanceState stores the drawer and manipulation flags that the two
 * restore steps read back.
 */
package com.google.android.apps.cultural.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.ExhibitActivity;
import com.google.android.apps.cultural.ui.controller.AssetWidgetManager;
import com.google.android.apps.cultural.ui.controller.MetadataManager;
import com.google.android.apps.cultural.ui.controller.MicroscopeImageViewManager;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.common.base.Preconditions;

/**
 * Asset page immersive viewing.
 */
public abstract class ImmersiveFragmentBase extends AssetFragmentBase {

  private static final String TAG = "ci.ImmersiveFragmentBase";
  private static final boolean DEBUG = false;

  protected ImmersiveColumnCaptionWidget captionWidget;

  protected ImmersiveColumnCaptionManager captionManager;

  protected MicroscopeImageViewManager microscopeManager;

  private static final String STATE_DRAWER_EXPANDED = "state_drawer";
  private static final String STATE_MANIPULATION = "state_manipulation";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    // The inherited view must contain immersive_caption_widget; otherwise captionWidget is null
    // and the next line throws.
    captionWidget = (ImmersiveColumnCaptionWidget) view.findViewById(
        R.id.immersive_caption_widget);
    // The child fragment manager nests the widget's YouTube fragment in this fragment's lifecycle.
    captionWidget.setFragmentManager(getChildFragmentManager());

    if (savedInstanceState != null) {
      boolean expanded = savedInstanceState.getBoolean(STATE_DRAWER_EXPANDED);
      if (expanded) {
        // A later updateCellMetadata call collapses the drawer again, since it starts by calling
        // setCaptionAsCollapsed.
        captionWidget.expandCaption();
      }
    }
    return view;
  }

  @Override
  public void onExhibitControllerCreated(Bundle savedInstanceState) {
    super.onExhibitControllerCreated(savedInstanceState);

    // The microscope manager is built first because it is passed into the AssetWidgetManager
    // below.
    microscopeManager = MicroscopeImageViewManager.create(getColumnData(),
        Preconditions.checkNotNull(exhibitController.getBackgroundService()),
        Preconditions.checkNotNull(exhibitController.getBitmapFactories().get(this)),
        exhibitController.getMainExecutor());

    assetWidgetManager = new AssetWidgetManager(getColumnData(),
        Preconditions.checkNotNull(exhibitController.getBackgroundService()),
        Preconditions.checkNotNull(exhibitController.getBitmapFactories().get(this)),
        microscopeManager,
        false);

    captionManager = new ImmersiveColumnCaptionManager(Preconditions.checkNotNull(exhibitController), this);

    if (savedInstanceState != null) {
      boolean isInManipulationMode = savedInstanceState.getBoolean(STATE_MANIPULATION);
      if (isInManipulationMode) {
        // The restored flag is true only when a subclass overrides isInManipulationMode, because
        // the base version always returns false. 84 is the event id passed along.
        setManipulationMode(true, 84);
      }
    }
  }

  @Override
  public void onStart() {
    // captionManager is created in onExhibitControllerCreated; if that has not run yet, setManager
    // throws when it calls bindUI on null.
    captionWidget.setManager(captionManager);
    super.onStart();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removes the YouTube fragment so its player is not kept while the fragment is paused.
    captionWidget.releaseVideo();
  }

  @Override
  protected void updateVisibleUi() {
    captionManager.notifyVisible();
    super.updateVisibleUi();
  }

  @Override
  public MetadataManager.UI getMetadataUI() {
    return captionWidget.getMetadataUI();
  }

  @Override
  public void bindAudioUi() {
    // Views are changed below, so this must run on the main thread.
    ExtraPreconditions.checkMainThread();
    // Move the audio controls from the activity to the caption widget.
    ((ExhibitActivity) getActivity()).hideAudioUi();
    ((ExhibitActivity) getActivity()).unbindAudioUi();
    captionWidget.bindAudioUi();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // captionWidget is null after onDestroyView, so the check stores false instead of throwing.
    savedInstanceState.putBoolean(STATE_DRAWER_EXPANDED,
        captionWidget != null && captionWidget.isExpanded());
    savedInstanceState.putBoolean(STATE_MANIPULATION, isInManipulationMode());
  }

  protected boolean isInManipulationMode() {
    return false;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops the reference to the destroyed view hierarchy; onSaveInstanceState checks for this
    // null.
    captionWidget = null;
  }
}
