/*
 * Pushes the exhibit data held by the exhibit controller to a bound gallery view, together with a
 * bitmap getter built from the background service and the view's thumbnail size.
 * setBackgroundService must run before bindUI or updateData, which both throw otherwise. Credits
 * and page navigation go straight to the exhibit controller.
 */
package com.google.android.apps.cultural.ui.controller;

import android.graphics.Rect;

import com.google.android.apps.cultural.activity.controller.ExhibitActivityController;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.ThumbnailGalleryBitmapGetter;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.common.base.Preconditions;

/**
 * Controller for a scrollable thumbnail gallery
 */
public class ThumbnailGalleryManager
        implements Controller<ThumbnailGalleryManager, ThumbnailGalleryManager.UI> {

  public interface UI extends Controller.UI<ThumbnailGalleryManager> {
    /**
     * Set the current exhibit data
     */
    void setExhibitData(ExhibitData exhibitData, ThumbnailGalleryBitmapGetter bitmapGetter);

    /**
     * Get an approximation of the thumbnail size for determining the appropriate image size based
     * on the provided thumbnail resources
     *
     * @return the thumbnail rect
     */
    Rect getThumbnailRect();
  }

  private final ExhibitActivityController exhibitController;
  /**
   * Null until setBackgroundService is called; getBackgroundService throws until then.
   */
  private BackgroundServiceProxy backgroundService;
  private UI ui;


  public ThumbnailGalleryManager(ExhibitActivityController controller) {
    exhibitController = controller;
  }

  @Override
  public void bindUI(UI ui) {
    ExtraPreconditions.checkMainThread();
    // Fails fast here so setColumnList never builds a thumbnail getter with a null service.
    Preconditions.checkNotNull(backgroundService);

    this.ui = ui;
    setColumnList();
  }

  public void updateData() {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(backgroundService);

    setColumnList();
  }

  /**
   * Does nothing while the exhibit data is not loaded or no view is bound; a later updateData or
   * bindUI pushes the data once both are present.
   */
  private void setColumnList() {
    if (exhibitController.getExhibitData() != null && ui != null) {
      // Built anew on each call, so the image size follows the view's current thumbnail rect.
      ThumbnailGalleryBitmapGetter thumbnailGetter = new ThumbnailGalleryBitmapGetter(
              backgroundService, ui.getThumbnailRect());
      ui.setExhibitData(exhibitController.getExhibitData(), thumbnailGetter);
    }
  }

  public BackgroundServiceProxy getBackgroundService() {
    return Preconditions.checkNotNull(backgroundService);
  }

  public void setBackgroundService(BackgroundServiceProxy backgroundServiceProxy) {
    backgroundService = Preconditions.checkNotNull(backgroundServiceProxy);
  }


  @Override
  public void unbindUI() {
    ExtraPreconditions.checkMainThread();
    // After this, updateData has no effect until the next bindUI.
    ui = null;
  }

  public void showCredits() {
    exhibitController.showCredits();
  }

  public void showPageForColumn(int index) {
    exhibitController.showPageForColumn(index);
  }
}
