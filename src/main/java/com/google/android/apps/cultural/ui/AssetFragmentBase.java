/*
 * Column fragment that shows one asset. A subclass inflates a layout that must contain
 * asset_widget and metadata_widget views, which onCreateView looks up and wires. The managers are
 * built once the exhibit controller exists, bound to those views in onStart and unbound in the
 * reverse order in onStop, while audio listening follows onResume and onPause. A click or pinch
 * forwarded through the manipulable opens the fullscreen activity for this column instead of
 * changing a mode in place.
 */
package com.google.android.apps.cultural.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.AssetFullscreenActivity;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.ui.controller.AssetWidgetManager;
import com.google.android.apps.cultural.ui.controller.MetadataManager;
import com.google.common.base.Preconditions;

/**
 * Base class of AssetFragment, sharing the asset widget and metadata handling. Subclasses provide
 * the layout.
 */
public abstract class AssetFragmentBase extends ExhibitColumnFragment<AssetColumnData>
    implements ImmersiveColumnCaptionManager.AssetColumnDataProvider {

  protected AssetWidgetManager assetWidgetManager;
  protected AssetWidget assetWidget;
  protected MetadataManager metadataManager;
  protected MetadataManager.UI metadataWidget;

  /**
   * Handed to the asset widget and metadata manager as their callback; it delegates to the
   * overridable setManipulationMode, so widget gestures follow any subclass override.
   */
  protected final Manipulable manipulable =
      new Manipulable() {
        @Override
        public boolean setManipulationMode(boolean newMode, int eventType) {
          return AssetFragmentBase.this.setManipulationMode(newMode, eventType);
        }
      };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup view = createView(inflater, container);
    // Both casts rely on the subclass layout providing these ids with these view types; otherwise
    // they throw.
    assetWidget = (AssetWidget) view.findViewById(R.id.asset_widget);
    // The child fragment manager ties a video fragment added by the widget to this fragment's
    // lifecycle instead of the activity's.
    assetWidget.setFragmentManager(getChildFragmentManager());
    assetWidget.setManipulable(manipulable);
    metadataWidget = (MetadataManager.UI) view.findViewById(R.id.metadata_widget);
    return view;
  }

  @Override
  public void onExhibitControllerCreated(Bundle savedInstanceState) {
    super.onExhibitControllerCreated(savedInstanceState);
    // Built after super so exhibitController is available; onStart and onResume dereference these
    // managers, so this callback has to run before them.
    metadataManager =
        new MetadataManager(
            this,
            exhibitController.getBackgroundService(),
            manipulable);

    assetWidgetManager =
        new AssetWidgetManager(
            getColumnData(),
            exhibitController.getMainExecutor(),
            exhibitController.getBackgroundService(),
            exhibitController.getBitmapFactories().get(this));
  }

  @Override
  public void onStart() {
    super.onStart();
    // Binding comes first, so when maybeUpdateVisibleUI leads to updateVisibleUi the manager
    // already holds its widget.
    assetWidgetManager.bindUI(assetWidget);
    getMetadataUI().setManager(metadataManager);

    maybeUpdateVisibleUI();
  }

  @Override
  public void onStop() {
    // Undoes onStart in reverse order before the superclass stops.
    getMetadataUI().clearManager();
    assetWidgetManager.unbindUI();
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // Drops view references once the view hierarchy is gone; both were already unbound in onStop.
    assetWidget = null;
    metadataWidget = null;
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    metadataManager.unregisterAudioListener();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    metadataManager.registerAudioListener();
  }

  /** Forward manipulation events to the containing activity. */
  public boolean setManipulationMode(boolean manipulationMode, int eventType) {
    return setManipulationMode(getColumnData(), manipulationMode, eventType);
  }

  public boolean setManipulationMode(
      AssetColumnData cellData, boolean manipulationMode, int eventType) {
    // Only entering manipulation mode is accepted; passing false throws IllegalArgumentException
    // before anything is logged or started.
    Preconditions.checkArgument(manipulationMode);
    // The event type comes from the widget, 17 for a click and 81 for a pinch, and is logged with
    // the column's resource key and position.
    CulturalEasyTracker.getInstance()
        .logEvent(eventType, cellData.getResourceKey(), getColumnPosition());
    getActivity()
        .startActivity(
            AssetFullscreenActivity.createIntent(
                getActivity(),
                cellData.getAssetData(),
                cellData.getShareData(),
                getColumnPosition()));
    // At that level, toggling the manipulation mode does nothing.
    return false;
  }

  @Override
  public AssetColumnData getColumnData() {
    return super.getColumnData();
  }

  /**
   * This method should only be called when the fragment's UI is visible. It notifies the appropriate
   * controllers that the fragment's UI has been displayed.
   */
  @Override
  protected void updateVisibleUi() {
    // Reports the asset as shown to the tracker, then tells the widget manager it is visible, and
    // only then runs the superclass step.
    CulturalEasyTracker.getInstance().showAsset(
        getColumnData().getAssetData(),
        getExhibitTitleHtml(),
        getColumnData().getShareData().getTitleHtml(),
        getColumnPosition());
    assetWidgetManager.notifyVisible();

    super.updateVisibleUi();
  }

  protected abstract ViewGroup createView(LayoutInflater inflater, ViewGroup container);

  /**
   * Null before onCreateView and after onDestroyView, so calls outside that window get null.
   */
  public MetadataManager.UI getMetadataUI() {
    return metadataWidget;
  }
}
