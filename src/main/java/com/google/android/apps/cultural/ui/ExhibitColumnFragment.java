/*
 * Base fragment for one column of an exhibit pager: it gets the exhibit controller from its host
 * ExhibitActivity and sends UI refreshes through it. The controller is fetched in onCreate and, if
 * that throws a NullPointerException, fetched again in onActivityCreated. Subclasses run their
 * setup in onExhibitControllerCreated once the controller is set. A visibility hint that arrives
 * before the controller exists is stored in visibleOnStart and later replayed by
 * maybeUpdateVisibleUI. updateVisibleUi refreshes the progress dots, the action bar and the audio
 * UI together.
 */
package com.google.android.apps.cultural.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.apps.cultural.activity.ExhibitActivity;
import com.google.android.apps.cultural.activity.controller.ExhibitActivityController;
import com.google.android.apps.cultural.content.ColumnData;
import com.google.android.apps.cultural.content.ExhibitData;

/** Base fragment for an exhibit column, which provides access to the controller. */
public abstract class ExhibitColumnFragment<T extends ColumnData> extends Fragment {

  /**
   * Argument key for the column index; onCreate reads it with getInt, so the fragment must be
   * created with an arguments bundle, and a missing key gives index 0.
   */
  public static final String COLUMN_POSITION_KEY = "column-position";

  protected ExhibitActivityController exhibitController;
  protected int columnPosition;
  /**
   * Set when the fragment became user-visible before a controller was available;
   * maybeUpdateVisibleUI clears it after replaying the update.
   */
  protected boolean visibleOnStart = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    columnPosition = getArguments().getInt(COLUMN_POSITION_KEY);
    try {
      onExhibitControllerCreatedInternal(savedInstanceState);
    } catch (NullPointerException npe) {
      // The activity may not have its exhibit controller yet; onActivityCreated() tries again.
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Retried only if onCreate left the controller null, so a successful first fetch does not run
    // the subclass hook a second time.
    if (exhibitController == null) {
      onExhibitControllerCreatedInternal(savedInstanceState);
    }
  }

  private void onExhibitControllerCreatedInternal(Bundle savedInstanceState)
      throws NullPointerException {
    // The controller is assigned before the hook runs, so subclasses can use exhibitController
    // inside onExhibitControllerCreated.
    exhibitController = ((ExhibitActivity) getActivity()).getExhibitController();
    onExhibitControllerCreated(savedInstanceState);
  }

  /**
   * This method is called as soon as onCreate (or onActivityCreated) has been invoked, so
   * you can safely assume the controller is available.
   */
  public void onExhibitControllerCreated(Bundle savedInstanceState) {}

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Relies on one of the two creation callbacks having set exhibitController.
    exhibitController.getBitmapFactories().destroy(this);
  }

  /**
   * Adds the subclass's immersive offset to the stored index: column 3 with offset 1 reports 4,
   * while getColumnData still looks up raw index 3.
   */
  public int getColumnPosition() {
    return columnPosition + getImmersiveOffset();
  }

  /**
   * Unchecked cast: the controller's data at this index must really be a T, otherwise a
   * ClassCastException is thrown where the caller uses it.
   */
  @SuppressWarnings("unchecked")
  protected T getColumnData() {
    return (T) exhibitController.getColumnData(columnPosition);
  }

  protected String getExhibitTitleHtml() {
    return exhibitController.getExhibitData().getTitleHtml();
  }

  /**
   * Replays an update deferred by setUserVisibleHint and clears the flag, so the update happens
   * only once.
   */
  protected void maybeUpdateVisibleUI() {
    if (visibleOnStart) {
      updateVisibleUi();
      visibleOnStart = false;
    }
  }

  protected void updateVisibleUi() {
    // The dots use the same offset position as getColumnPosition.
    exhibitController.updateProgressDots(columnPosition + getImmersiveOffset());
    updateActionbar();
    bindAudioUi();
  }

  public void updateActionbar() {
    final ExhibitData exhibitData = exhibitController.getExhibitData();
    // Maps the raw index to a pager position, takes its page index, and reads that column's share
    // data to decide whether the action bar offers sharing.
    boolean isSharingPossible =
        exhibitData
            .getColumnData()
            .get(exhibitData.columnIndexToPagerPosition(columnPosition).getPageIndex())
            .getShareData()
            .isSharingPossible();
    exhibitController.showPanelActionBarIfNotTutorial(isSharingPossible);
  }

  public boolean handleBackPressed() {
    return false;
  }

  public int getImmersiveOffset() {
    return 0;
  }

  public void setImmersiveOffsetWithAnimation(int offset) {
    // this expects a subclass to override it if they have to use it
  }

  /**
   * Unbinds before binding, so the activity rebuilds its audio UI each time this column is
   * refreshed.
   */
  public void bindAudioUi() {
    ((ExhibitActivity) getActivity()).unbindAudioUi();
    ((ExhibitActivity) getActivity()).bindAudioUi();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Only becoming visible triggers work. If the hint arrives before the controller is set, the
    // update is deferred through visibleOnStart.
    if (isVisibleToUser) {
      if (exhibitController != null) {
        updateVisibleUi();
      } else {
        visibleOnStart = true;
      }
    }
  }
}
