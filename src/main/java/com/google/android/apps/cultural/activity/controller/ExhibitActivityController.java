/*
 * Keeps the exhibit screen's state across UI binds. It loads exhibit data through the background
 * service, tracks whether the loading view, the tour-stop gallery, the exhibit pager or an error
 * is showing, and drives a bound UI to match. A UI is attached with bindUI and detached with
 * unbindUI. While none is bound, load results only change the state and set a flag, and the next
 * bindUI replays that state onto the new UI. Services, executors and preferences come in through
 * setters and are passed on to the gallery and audio managers. State and exhibit data can be saved
 * to a Bundle and rebuilt with create.
 */
package com.google.android.apps.cultural.activity.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.animation.Animation;

import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.ColumnData;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.PagerPosition;
import com.google.android.apps.cultural.content.SectionData;
import com.google.android.apps.cultural.content.ShareData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.ui.ExhibitColumnFragment;
import com.google.android.apps.cultural.ui.audio.MediaPlayerStateSender;
import com.google.android.apps.cultural.ui.controller.AudioPlayerViewManager;
import com.google.android.apps.cultural.ui.controller.Controller;
import com.google.android.apps.cultural.ui.controller.ThumbnailGalleryManager;
import com.google.android.apps.cultural.util.CachingCulturalBitmapFactories;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.cultural.util.ImmersiveSequenceSizeHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Controller to manage the core state in the ExhibitActivity.
 */
public class ExhibitActivityController implements Controller<ExhibitActivityController, ExhibitActivityController.UI> {

    /**
     * Parcelled by ordinal and read back by indexing values(), so reordering or inserting
     * constants changes what an already-written parcel decodes to.
     */
    public enum ExhibitState implements Parcelable {
        LOADING,
        SHOWING_GALLERY,
        SHOWING_EXHIBIT_PAGER,
        ERROR,
        ;
        public static final Parcelable.Creator<ExhibitState> CREATOR = new Parcelable.Creator<ExhibitState>() {

            @Override
            public ExhibitState createFromParcel(Parcel source) {
                return ExhibitState.values()[source.readInt()];
            }

            @Override
            public ExhibitState[] newArray(int size) {
                return new ExhibitState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * An interface to act as a view in the MVC pattern for the ExhibitActivityController.
     */
    public interface UI extends Controller.UI<ExhibitActivityController> {
        void createProgressDots();

        void updateProgressDots(int exhibitColumnIndex, boolean isMulticell);

        void showLoading();

        void showErrorDialog();

        void showExhibitPager();

        void setTourStopAdapter(ExhibitData exhibitData);

        void hideLoading();

        void hideExhibitPager();

        void goToColumn(PagerPosition position);

        void hideGallery(boolean animate);

        void showGallery(boolean animate, Animation.AnimationListener animationListener);

        void startShareDialog(ShareData shareData);

        void startHomePage();

        void finishExhibitActivity();

        boolean isGalleryShown();

        boolean isAccessibilityEnabled();

        void hideProgressDots();

        void showProgressDots();

        void showTutorial();

        void showGalleryActionBar();

        void showTutorialActionBar();

        void showCreditsActionBar();

        void showManipulationActionBar(boolean isSharingPossible);

        void showSectionActionBar();

        void showPanelActionBar(boolean isSharingPossible);

        void hideTutorial();

        ExhibitColumnFragment<?> getExhibitColumnFragment(int pagerIndex);

        int getCurrentPagerIndex();

        int getCurrentColumnIndex();

        void startActivity(Intent intent);

        Intent createIntent(Class<? extends Activity> activityClass);
    }

    /**
     * A single instance is reused for every load, so the starting column comes from the most
     * recent loadExhibitIfNotLoaded call.
     */
    public class ExhibitFutureCallback implements FutureCallback<ExhibitData> {
        private int columnPosition;

        public void setStartingPosition(int columnPosition) {
            this.columnPosition = columnPosition;
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "Loading data error", t);
            // The error state is kept even with no UI, so a later bindUI can show the dialog.
            state = ExhibitState.ERROR;
            if (ui == null) {
                updateFromStateOnBind = true;
            } else {
                ui.showErrorDialog();
            }
        }

        @Override
        public void onSuccess(ExhibitData exhibit) {
            ExtraPreconditions.checkMainThread();
            exhibitData = exhibit;
            thumbnailGalleryManager.updateData();
            if (ui == null) {
                // With no UI bound, the state only moves to the pager if it is still LOADING; any
                // other state is left unchanged and no replay is requested.
                if (state == ExhibitState.LOADING) {
                    state = ExhibitState.SHOWING_EXHIBIT_PAGER;
                    updateFromStateOnBind = true;
                }
            } else {
                // The column is applied here, and a later replay from bindUI passes null and keeps
                // the pager's current position.
                setExhibitDataAndShowPager(exhibit, columnPosition);
                showExhibitPagerActionBar(columnPosition);
            }
        }
    }

    private static final String TAG = "ci.ExhibitController";

    /**
     * Public and written from several places: load callbacks, showExhibitPager, and only at the
     * end of the gallery animation in showGallery.
     */
    public ExhibitState state = ExhibitState.LOADING;
    private ExhibitData exhibitData;
    private final boolean myExhibit;
    private final String exhibitId;
    private BackgroundServiceProxy backgroundService;
    private Executor mainExecutor;
    private CachingCulturalBitmapFactories bitmapFactories;
    private ListeningScheduledExecutorService backgroundExecutor;
    private AndroidPreferences androidPreferences;
    private ThumbnailGalleryManager thumbnailGalleryManager;
    private ExhibitActivityController.UI ui;
    private AudioPlayerViewManager audioManager;

    /**
     * Set when state changed without a UI to show it, or when the controller was restored. bindUI
     * consumes it once and clears it.
     */
    private boolean updateFromStateOnBind = false;

    private ExhibitFutureCallback getExhibitCallback = new ExhibitFutureCallback();

    /**
     * Restores a saved non-error controller. The flag makes the first bindUI rebuild the screen
     * from the restored data and state.
     */
    public ExhibitActivityController(ExhibitData exhibitData, ExhibitState state) {
        this(exhibitData.getId(), exhibitData.isMyExhibit());
        this.exhibitData = exhibitData;
        this.state = state;
        updateFromStateOnBind = true;
    }

    public ExhibitActivityController(ExhibitState state) {
        // Used only for the ERROR state, where no exhibit data exists, so there is no id to carry.
        this("" /* No exhibitId when on ERROR */, false);
        this.state = state;
        updateFromStateOnBind = true;
    }

    public ExhibitActivityController(String exhibitId, boolean myExhibit) {
        this.exhibitId = exhibitId;
        this.myExhibit = myExhibit;
        thumbnailGalleryManager = new ThumbnailGalleryManager(this);
        audioManager = new AudioPlayerViewManager();
    }

    /**
     * Copies injected dependencies, data and state, but not the UI or the replay flag. It builds a
     * fresh gallery manager bound to this copy and shares the original's audio manager.
     */
    public ExhibitActivityController(ExhibitActivityController original) {
        this.exhibitId = original.exhibitId;
        this.myExhibit = original.myExhibit;
        this.bitmapFactories = original.bitmapFactories;
        this.state = original.state;
        this.exhibitData = original.exhibitData;
        this.backgroundExecutor = original.backgroundExecutor;
        this.mainExecutor = original.mainExecutor;
        this.backgroundService = original.backgroundService;
        this.thumbnailGalleryManager = new ThumbnailGalleryManager(this);
        this.thumbnailGalleryManager.setBackgroundService(backgroundService);
        this.androidPreferences = original.androidPreferences;
        this.audioManager = original.audioManager;
    }

    public void setUiBackgroundExecutor(ListeningScheduledExecutorService backgroundExecutor) {
        this.backgroundExecutor = Preconditions.checkNotNull(backgroundExecutor);
        // The bitmap factories exist only once this setter has run; getBitmapFactories returns
        // null before that.
        this.bitmapFactories = new CachingCulturalBitmapFactories(4);
    }

    public void setMainExecutor(Executor mainExecutor) {
        this.mainExecutor = Preconditions.checkNotNull(mainExecutor);
    }

    public Executor getMainExecutor() {
        return this.mainExecutor;
    }

    public void setBackgroundService(BackgroundServiceProxy backgroundService) {
        this.backgroundService = Preconditions.checkNotNull(backgroundService);
        // The service is forwarded so both managers use the same proxy as this controller.
        thumbnailGalleryManager.setBackgroundService(backgroundService);
        audioManager.setBackgroundService(backgroundService);
    }

    public BackgroundServiceProxy getBackgroundService() {
        return backgroundService;
    }

    public CachingCulturalBitmapFactories getBitmapFactories() {
        return bitmapFactories;
    }

    public void setPreferences(AndroidPreferences preferences) {
        this.androidPreferences = Preconditions.checkNotNull(preferences);
        audioManager.setPreferences(preferences);
    }

    /**
     * Needs the main thread and both the service and main executor set. The callback then runs on
     * mainExecutor, and its onSuccess checks for the main thread.
     */
    public void loadExhibitIfNotLoaded(String exhibitHash, int columnPosition) {
        ExtraPreconditions.checkMainThread();
        Preconditions.checkNotNull(backgroundService, "backgroundService");
        Preconditions.checkNotNull(mainExecutor, "mainExecutor");
        // The starting column is updated even when data is already loaded, though no request is
        // made in that case.
        getExhibitCallback.setStartingPosition(columnPosition);
        if (exhibitData == null) {
            Futures.addCallback(backgroundService.getExhibit(exhibitId, exhibitHash, myExhibit),
                    getExhibitCallback, mainExecutor);
        }
    }

    public Bundle getSaveInstanceState() {
        ExtraPreconditions.checkMainThread();
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putParcelable(ExhibitData.class.getName(), exhibitData);
        // The state is stored by its enum name, which create and isValidStateBundle turn back into
        // a constant with valueOf.
        savedInstanceState.putString(ExhibitState.class.getName(), state.toString());
        return savedInstanceState;
    }

    public static boolean isValidStateBundle(Bundle savedInstanceState) {
        ExhibitData exhibitData =
                (ExhibitData) savedInstanceState.getParcelable(ExhibitData.class.getName());
        ExhibitState state = ExhibitState.valueOf(savedInstanceState.getString(ExhibitState.class.getName()));
        // A restorable bundle is either in ERROR or carries exhibit data, since every other state
        // needs data to rebuild the screen.
        return state != null && (state == ExhibitState.ERROR || exhibitData != null);
    }

    public static ExhibitActivityController create(Bundle savedInstanceState) {
        ExhibitData exhibitData =
                (ExhibitData) savedInstanceState.getParcelable(ExhibitData.class.getName());
        ExhibitState state = ExhibitState.valueOf(savedInstanceState.getString(ExhibitState.class.getName()));
        // ERROR restores through the data-less constructor; every other state goes through the
        // constructor that takes the saved exhibit data.
        return state.equals(ExhibitState.ERROR) ? new ExhibitActivityController(state) : new ExhibitActivityController(exhibitData, state);
    }

    @Override
    public void bindUI(ExhibitActivityController.UI ui) {
        ExtraPreconditions.checkMainThread();
        Log.i(TAG, "#bindUI " + updateFromStateOnBind + " " + state);
        this.ui = ui;
        // A replay runs only when state changed while unbound or after a restore. Otherwise the UI
        // is assumed to show the current state already.
        if (updateFromStateOnBind) {
            switch (state) {
                case LOADING:
                    ui.showLoading();
                    break;
                case SHOWING_GALLERY:
                    // The adapter must be filled before showing the gallery without animation. The
                    // pager is hidden and the state is set when the animation listener fires.
                    ui.setTourStopAdapter(exhibitData);
                    showGallery(false);
                    break;
                case SHOWING_EXHIBIT_PAGER:
                    setExhibitDataAndShowPager(exhibitData, null);
                    break;
                case ERROR:
                  ui.showErrorDialog();
                  break;
         }

            updateFromStateOnBind = false;
        }
    }

    @Override
    public void unbindUI() {
        ExtraPreconditions.checkMainThread();
        // Listeners are removed before ui is cleared, because unregisterPagerAudioListeners reads
        // the current column from the UI.
        audioManager.unbindUI();
        unregisterPagerAudioListeners();
        this.ui = null;
    }

    public void resume() {
        ExtraPreconditions.checkMainThread();
        audioManager.registerAudio();
    }

    public ExhibitData getExhibitData() {
        return exhibitData;
    }

    public String getExhibitId() {
        return exhibitId;
    }

    public SectionData getTourStopData(int position) {
        // Casts the stop to AssetColumnData, so each entry in getStops is expected to be one.
        return ((AssetColumnData) exhibitData.getStops().get(position)).getSectionData();
    }

    public boolean maybeShowTutorial() {
        // Shown only while the preference is on and accessibility is off.
        // showPanelActionBarIfNotTutorial uses the inverse test so the tutorial bar isn't
        // replaced.
        if (androidPreferences.getTutorialEnabled() && !ui.isAccessibilityEnabled()) {
            ui.showTutorial();
            ui.showTutorialActionBar();
            return true;
        }
        return false;
    }

    public void dismissTutorial() {
        // Turning the preference off first makes the panel action bar call below pass its tutorial
        // check.
        androidPreferences.setTutorialEnabled(false);
        ui.hideTutorial();
        showExhibitPagerActionBar(ui.getCurrentColumnIndex());
    }

    /**
     * Order matters: progress dots and the adapter are set before the pager shows and the column
     * is selected. The tutorial check comes last so it sits above the pager.
     */
    private void setExhibitDataAndShowPager(ExhibitData newExhibitData, Integer columnPosition) {
        ui.createProgressDots();
        ui.hideLoading();
        ui.setTourStopAdapter(newExhibitData);
        showExhibitPager(false);
        if (columnPosition != null) {
            // Column indices and pager pages differ, so the column is mapped to a pager position
            // before navigating.
            ui.goToColumn(newExhibitData.columnIndexToPagerPosition(columnPosition));
        }
        maybeShowTutorial();
    }

    public void showPageForColumn(int columnPosition) {
        showPage(exhibitData.columnIndexToPagerPosition(columnPosition));
    }

    public void showCredits() {
        // Credits are the last pager page, index size minus one; with 10 pages that is page 9.
        showPage(exhibitData.getColumnData().size() - 1);
    }

    public void showPage(int pageIndex) {
        // Wraps the page index in a PagerPosition with 0 as its second argument.
        showPage(new PagerPosition(pageIndex, 0));
    }

    public void showPage(PagerPosition position) {
        // Audio stops before navigation, so a sound from the previous page doesn't keep playing.
        backgroundService.stopAudio();
        showExhibitPager(true);
        ui.goToColumn(position);
    }

    public void showExhibitPager(boolean animateGallery) {
        ui.showExhibitPager();
        ui.hideGallery(animateGallery);
        // Unlike showGallery, the state changes at once, not after any animation.
        this.state = ExhibitState.SHOWING_EXHIBIT_PAGER;
    }

    public void showExhibitPagerActionBar(int columnPosition) {
        Preconditions.checkNotNull(ui);
        // Sharing availability comes from the column being shown, and the panel bar is skipped
        // while the tutorial is active.
        showPanelActionBarIfNotTutorial(
                exhibitData.getColumnDataForIndex(columnPosition)
                        .getShareData().isSharingPossible());
    }

    public boolean handleBackPressed() {
        ExtraPreconditions.checkMainThread();
        // With the gallery open, back returns to the pager and is consumed. Otherwise it stops
        // audio and lets the current column fragment decide, returning false if none exists.
        if (isGalleryShown()) {
            CulturalEasyTracker.getInstance().logEvent(74);
            showExhibitPagerActionBar(ui.getCurrentColumnIndex());
            showExhibitPager(true);
            return true;
        } else {
            backgroundService.stopAudio();
            if (null != ui) {
                ExhibitColumnFragment<?> exhibitColumnFragment = ui.getExhibitColumnFragment(
                        ui.getCurrentPagerIndex());
                if (null != exhibitColumnFragment) {
                    return exhibitColumnFragment.handleBackPressed();
                }
            }
            return false;
        }
    }


    public void showGallery(boolean animate) {
        ui.showGallery(animate, new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation a) {}

          @Override
          public void onAnimationRepeat(Animation a) {}

          @Override
          public void onAnimationEnd(Animation a) {
            // The pager is hidden and the state becomes SHOWING_GALLERY only when the animation
            // ends. Until then, state still reads as the previous screen.
            ui.hideExhibitPager();
            ui.showGalleryActionBar();
            state = ExhibitState.SHOWING_GALLERY;
          }
        });
    }

    public ThumbnailGalleryManager getThumbnailGalleryManager() {
      return thumbnailGalleryManager;
    }

    public boolean isGalleryShown() {
      return ui.isGalleryShown();
    }

    public void startHomePage() {
      ui.startHomePage();
    }

    public void finishExhibitActivity() {
      ui.finishExhibitActivity();
    }

    public boolean isExhibitSharingPossible() {
      // Reports false while no exhibit data has loaded.
      return exhibitData == null ? false : exhibitData.getShareData().isSharingPossible();
    }

    public AudioPlayerViewManager getAudioManager() {
        return audioManager;
    }

    public void unregisterPagerAudioListeners() {
        // Both listener types are removed for the current column.
        backgroundService.unregisterAllAudioListeners(MediaPlayerStateSender.MediaPlayerStateListener.Type.PER_COLUMN,
                ui.getCurrentColumnIndex(), myExhibit);
        backgroundService.unregisterAllAudioListeners(MediaPlayerStateSender.MediaPlayerStateListener.Type.UI,
                ui.getCurrentColumnIndex(), myExhibit);
    }

    public String getFeedbackString() {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        builder.put("exhibit_id", exhibitData.getId());
        builder.put("exhibit_hash", exhibitData.getHash());
        builder.put("current_cell", ui.getCurrentColumnIndex());
        // Produces a JSON object with exhibit_id, exhibit_hash and current_cell.
        JSONObject object = new JSONObject(builder.build());
        return object.toString();
    }

    /**
     * Collects every column index covered by immersive asset pages. For example, if pager page 2
     * maps to column 3 and its sequence size is 4, columns 3, 4, 5 and 6 are added.
     */
    public Set<Integer> createImmersiveIndexSet() {
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < exhibitData.getColumnData().size(); i++) {
            ColumnData columnData = exhibitData.getColumnData().get(i);
            if (columnData instanceof AssetColumnData) {
                if (((AssetColumnData)columnData).isImmersive()) {
                    int columnLength = new ImmersiveSequenceSizeHandler().get(
                            ((AssetColumnData) columnData).getAssetData());
                    // The loop counts pager pages, so the page index is converted to the column
                    // where the page's sequence starts.
                    int index = exhibitData.pagerToColumnIndex(i);
                    for (int j = index; j < index + columnLength; j++) {
                        set.add(j);
                    }
                }
            }
        }
        return set;
    }

    public void showProgressDots() {
        ui.showProgressDots();
    }

    public void hideProgressDots() {
        ui.hideProgressDots();
    }

    public void updateProgressDots(int exhibitColumnIndex) {
        ColumnData exhibitPageData = exhibitData.getColumnDataForIndex(exhibitColumnIndex);
        // Only immersive asset columns count as multi-cell; any other column type gives false.
        boolean isMultiCell = exhibitPageData instanceof AssetColumnData &&
                ((AssetColumnData)exhibitPageData).isImmersive();
        ui.updateProgressDots(exhibitColumnIndex, isMultiCell);
    }

    public int getExhibitProgressSize() {
        // Passes the page count, one past the last page, through pagerToColumnIndex. The result is
        // the column index that would follow the last page.
        return exhibitData.pagerToColumnIndex(exhibitData.getColumnData().size());
    }

    public void showCreditsActionBar() {
        ui.showCreditsActionBar();
    }

    public void showSectionActionBar() {
        ui.showSectionActionBar();
    }

    public void showPanelActionBarIfNotTutorial(boolean isSharingPossible) {
        // Mirrors maybeShowTutorial: the panel bar is shown unless the tutorial would be
        // displayed.
        if (!androidPreferences.getTutorialEnabled() || ui.isAccessibilityEnabled()) {
            ui.showPanelActionBar(isSharingPossible);
        }
    }

    public void showManipulationActionBar(boolean isSharingPossible) {
        ui.showManipulationActionBar(isSharingPossible);
    }

    public int pageToColumnIndex(int pageIndex) {
        return exhibitData.pagerToColumnIndex(pageIndex);
    }

    public int getCurrentColumnIndex() {
        // Maps the pager's current page to a column index using the exhibit data, rather than
        // asking the UI for its column.
        return exhibitData.pagerToColumnIndex(ui.getCurrentPagerIndex());
    }

    public ColumnData getColumnData(int columnPosition) {
        int pagerPosition =
                getExhibitData().columnIndexToPagerPosition(columnPosition).getPageIndex();
        return getExhibitData().getColumnData().get(pagerPosition);
    }

    public void share() {
        if (exhibitData != null) {
            int columnPosition = ui.getCurrentColumnIndex();
            ColumnData exhibitPageData = exhibitData.getColumnDataForIndex(columnPosition);
            // Whole-exhibit shares log one event with only the exhibit id. Item shares log another
            // with the asset id and column position too. The share dialog opens in both cases.
            if (exhibitPageData.getShareData().isSharingExhibit()) {
                CulturalEasyTracker.getInstance().logEvent(30,
                        exhibitPageData.getResourceKey().getExhibitId());
            } else {
                CulturalEasyTracker.getInstance().logEvent(31,
                        exhibitPageData.getResourceKey().getExhibitId(),
                        exhibitPageData.getResourceKey().getAssetId(),
                        columnPosition);
            }
            ui.startShareDialog(exhibitPageData.getShareData());
        } else {
            // With no data loaded, sharing does nothing but log a warning.
            Log.w(TAG, "Tried to share but exhibitData is null");
        }
    }

}
