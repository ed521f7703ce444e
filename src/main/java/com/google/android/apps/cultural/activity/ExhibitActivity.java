/*
 * Hosts an exhibit tour as a swipeable pager of column fragments, together with a thumbnail
 * gallery, progress dots, an audio overlay, a tutorial overlay and an action bar whose share and
 * gallery buttons change with context. onCreate either restores an ExhibitActivityController from
 * saved state or builds a new one from intent extras. It wires the controller to the app's
 * executors, the background service proxy and preferences, binds itself as the controller's UI,
 * and then asks it to load the exhibit. From then on the controller drives the screen through the
 * UI callbacks implemented here. Action-bar buttons are kept as two IconState fields that
 * ActionBarHelper sets and onCreateOptionsMenu reads each time the menu is rebuilt. Lifecycle
 * methods report start, stop, back presses and page changes to the tracker, and onDestroy releases
 * the views, the service binding and the controller.
 */
package com.google.android.apps.cultural.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.controller.ExhibitActivityController;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.ColumnData;
import com.google.android.apps.cultural.content.CreditsColumnData;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.PagerPosition;
import com.google.android.apps.cultural.content.ShareData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.settings.SettingsActivity;
import com.google.android.apps.cultural.ui.AudioPlayerView;
import com.google.android.apps.cultural.ui.ColumnListWidget;
import com.google.android.apps.cultural.ui.ColumnProgressView;
import com.google.android.apps.cultural.ui.ColumnsAdapter;
import com.google.android.apps.cultural.ui.ErrorDialogFragment;
import com.google.android.apps.cultural.ui.ExhibitColumnFragment;
import com.google.android.apps.cultural.ui.SwipeableView;
import com.google.android.apps.cultural.util.DisplayUtil;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.cultural.util.IntentHandler;
import com.google.common.base.Preconditions;

/**
 * Shows the actual tour.
 */
public class ExhibitActivity extends FragmentActivity implements ExhibitActivityController.UI {

  private static final String TAG = "ci.ExhibitActivity";
  /**
   * Intent extra keys written by createIntent and read back individually in onCreate when no valid
   * controller state can be restored.
   */
  public static final String EXTRA_EXHIBIT_ID_KEY = "exhibit_id";
  public static final String EXTRA_EXHIBIT_HASH_KEY = "exhibit_hash";
  public static final String EXTRA_MY_EXHIBIT_KEY = "my_exhibit";
  public static final String EXTRA_EXHIBIT_POS_KEY = "exhibit_pos";
  /**
   * Key under which onSaveInstanceState stores the value of getCurrentColumnIndex; onCreate reads
   * it back only on the restore path.
   */
  private static final String STATE_KEY_CURRENT_COLUMN_POSITION = "current-pager-position";
  private ViewGroup exhibitPagerContainer;
  private ViewPager exhibitPager;
  private ColumnProgressView exhibitProgressView;
  private ExhibitActivityController exhibitController;
  private BackgroundServiceProxy backgroundServiceProxy;
  private AudioPlayerView audioOverlay;
  private SwipeableView overlayTutorial;
  private View loadingProgressBar;
  private ActionBarHelper actionBarHelper;
  private ColumnListWidget thumbnailGallery;
  /**
   * Both icon states start as GONE, so the first menu built holds only hidden placeholders until
   * an ActionBarHelper method sets real states.
   */
  private IconState galleryIconState = IconState.GONE;
  private IconState shareIconState = IconState.GONE;
  private IntentHandler intentHandler;

  /**
   * pos is optional: when it is null no position extra is written, and onCreate then falls back to
   * column 0.
   */
  public static Intent createIntent(Context context, String exhibitId, String exhibitHash,
      boolean myExhibit, Integer pos) {
    Intent intent = new Intent(context, ExhibitActivity.class);
    intent.putExtra(EXTRA_EXHIBIT_ID_KEY, exhibitId);
    intent.putExtra(EXTRA_EXHIBIT_HASH_KEY, exhibitHash);
    intent.putExtra(EXTRA_MY_EXHIBIT_KEY, myExhibit);
    if (pos != null) {
      intent.putExtra(EXTRA_EXHIBIT_POS_KEY, pos);
    }
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.exhibit_tour);
    new ColorDrawable(getResources().getColor(android.R.color.transparent));
    DisplayUtil.setOrientationFromResources(this);

    getWindow().setBackgroundDrawable(null);

    actionBarHelper = new ActionBarHelper(getActionBar());

    CulturalApplication culturalApp = CulturalApplication.get(this);
    backgroundServiceProxy = new BackgroundServiceProxy(culturalApp);
    // The binding made here is undone in onDestroy through unbind.
    backgroundServiceProxy.bind(this);

    audioOverlay = (AudioPlayerView) findViewById(R.id.audio_player);
    audioOverlay.precalculateHeight();
    overlayTutorial = (SwipeableView) findViewById(R.id.overlay_tutorial);
    // Swiping the tutorial away is reported to the controller instead of hiding the view here;
    // hideTutorial is the UI callback that changes its visibility.
    overlayTutorial.setListener(new SwipeableView.Listener() {
      @Override
      public void onSwiped() {
        exhibitController.dismissTutorial();
      }
    });

    loadingProgressBar = findViewById(R.id.loading);

    exhibitPagerContainer = (ViewGroup) findViewById(R.id.simple_tour);
    exhibitPager = (ViewPager) findViewById(R.id.simple_tour_pager);
    exhibitProgressView = (ColumnProgressView) findViewById(R.id.exhibit_progress);
    thumbnailGallery = (ColumnListWidget) findViewById(R.id.thumbnail_gallery);

    // On a fresh start the intent extras stand in for the saved bundle, so the restore branch
    // below is taken only if the extras carry a valid controller bundle under the controller's
    // class name.
    if (savedInstanceState == null && (getIntent().getExtras() != null)) {
      savedInstanceState = getIntent().getExtras();
    }
    String exhibitHashToLoad = null;
    int columnPosition;
    final String exhibitId;
    final String assetId;
    // The controller is restored only when its bundle is present and
    // ExhibitActivityController.isValidStateBundle accepts it; otherwise a new controller is built
    // from the intent extras, even when savedInstanceState was non-null.
    if (savedInstanceState != null &&
        savedInstanceState.containsKey(ExhibitActivityController.class.getName()) &&
        ExhibitActivityController.isValidStateBundle((Bundle) savedInstanceState
            .getParcelable(ExhibitActivityController.class.getName()))) {
      Log.i(TAG, "Restore controller");
      Bundle controllerSaveInstanceState =
          (Bundle) savedInstanceState.getParcelable(ExhibitActivityController.class.getName());
      columnPosition = savedInstanceState.getInt(STATE_KEY_CURRENT_COLUMN_POSITION);
      exhibitController = ExhibitActivityController.create(controllerSaveInstanceState);

      // On restore, the exhibit and asset ids for the tracking event come from the column at the
      // saved position; a credits column logs no asset id.
      ColumnData columnData = exhibitController.getColumnData(columnPosition);
      exhibitId = columnData.getResourceKey().getExhibitId();
      assetId = (columnData instanceof CreditsColumnData)
          ? null : columnData.getResourceKey().getAssetId();
    } else {
      exhibitId = getIntent().getStringExtra(EXTRA_EXHIBIT_ID_KEY);
      assetId = null;
      // exhibitHashToLoad stays null on the restore path, so loadExhibitIfNotLoaded receives a
      // hash only on a fresh start.
      exhibitHashToLoad = getIntent().getStringExtra(EXTRA_EXHIBIT_HASH_KEY);
      boolean myExhibit = getIntent().getBooleanExtra(EXTRA_MY_EXHIBIT_KEY, false);
      Log.i(TAG, String.format("New controller. Exhibit id: %s Requested exhibit Hash: %s",
          exhibitId, exhibitHashToLoad));
      exhibitController = new ExhibitActivityController(exhibitId, myExhibit);
      // Without a position extra the tour opens at column 0.
      columnPosition = getIntent().getIntExtra(EXTRA_EXHIBIT_POS_KEY, 0);
    }

    CulturalEasyTracker.getInstance().logEvent(1, exhibitId, assetId,
        columnPosition);

    // These setters run before bindUI and loadExhibitIfNotLoaded below, so the controller is fully
    // configured by the time it receives a UI and starts loading.
    exhibitController.setUiBackgroundExecutor(culturalApp.getUiBackgroundExecutorService());
    exhibitController.setMainExecutor(culturalApp.getMainExecutor());
    exhibitController.setBackgroundService(backgroundServiceProxy);
    exhibitController.setPreferences(culturalApp.getAndroidPreferences());

    /* Forward volume buttons to audio player */
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    intentHandler = new IntentHandler(this);
    exhibitController.bindUI(this);
    // The gallery's manager comes from the controller and is cleared again in onDestroy.
    thumbnailGallery.setManager(exhibitController.getThumbnailGalleryManager());
    // columnPosition is either the restored column index or the intent's position, which defaults
    // to 0.
    exhibitController.loadExhibitIfNotLoaded(exhibitHashToLoad, columnPosition);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the Up/home item is handled here; the share and gallery items carry their own click
    // listeners that return true.
    boolean result = false;
    switch (item.getItemId()) {
      case android.R.id.home:
        // App icon in action bar clicked; go back
        onBackPressed();
        result = true;
        break;
    }
    return result;
  }

  @Override
  public void onBackPressed() {
    ExtraPreconditions.checkMainThread();
    // The controller gets the first chance to consume Back; only when it declines is the exit
    // logged and the default handling run, which normally finishes the activity.
    if (!exhibitController.handleBackPressed()) {
      CulturalEasyTracker.getInstance().logEvent(24,
          getExhibitController().getExhibitId());
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Buttons to share / open the gallery are either a) present,
    // b) absent or c) there but inactive, depending on context; we
    // always add a hidden fake item for absent ones.
    if (shareIconState == IconState.VISIBLE || shareIconState == IconState.DISABLED) {
      // Title and icon follow the state: VISIBLE gives menu_share with ic_share_actionbar, and
      // DISABLED gives menu_share_disabled with ic_share_actionbar_disabled.
      MenuItem share = menu.add(
          shareIconState == IconState.VISIBLE ? R.string.menu_share : R.string.menu_share_disabled)
          .setIcon(shareIconState == IconState.VISIBLE ?
              R.drawable.ic_share_actionbar : R.drawable.ic_share_actionbar_disabled);
      // Only set listener if actually enabled.
      if (shareIconState == IconState.VISIBLE) {
        share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            exhibitController.share();
            return true;
          }
        });
      }
      share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    } else {
      addFakeMenuIcon(menu, R.string.menu_share);
    }

    // The gallery item has no disabled form: a DISABLED gallery state is handled like GONE and
    // produces only the placeholder.
    if (galleryIconState == IconState.VISIBLE) {
      MenuItem toggleGallery = menu.add(R.string.menu_gallery)
          .setIcon(R.drawable.ic_list_actionbar)
          .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              // The item toggles. With the gallery open, it restores the pager action bar for the
              // current column and shows the pager. Otherwise it logs the event and opens the
              // gallery.
              if (isGalleryShown()) {
                exhibitController.showExhibitPagerActionBar(getCurrentColumnIndex());
                exhibitController.showExhibitPager(true);
              } else {
                CulturalEasyTracker.getInstance().logEvent(10);
                exhibitController.showGallery(true);
              }
              return true;
            }
          });

      toggleGallery.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    } else {
      addFakeMenuIcon(menu, R.string.menu_gallery);
    }

    return true;
  }

  /**
   * The placeholder carries the same title as the real item it stands in for, but it is invisible,
   * disabled, has a transparent icon and never appears in the action bar.
   */
  private void addFakeMenuIcon(Menu menu, int resId) {
    MenuItem ph = menu.add(resId).setIcon(R.drawable.menu_icon_transparent).setEnabled(false)
        .setVisible(false);
    ph.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 1002 is handled; result code 1 sends the controller's feedback string
    // through SettingsActivity.sendFeedback. Any other request code is only logged.
    switch (requestCode) {
      case 1002:
        if (resultCode == 1) {
          SettingsActivity.sendFeedback(this, exhibitController.getFeedbackString());
        }
        break;
      default:
        // 63 is only the builder's starting capacity; longer text still fits because the builder
        // grows.
        Log.e(TAG, new StringBuilder(63).append("Unexpected activity result: ").append(requestCode)
            .append(" resultCode: ").append(resultCode).toString());
    }
  }

  @Override
  public void onDestroy() {
    // Undoes the wiring from onCreate: clears the gallery manager, unbinds the service proxy and
    // detaches this UI from the controller, then drops view references. After this,
    // getExhibitController fails its null check.
    thumbnailGallery.clearManager();
    exhibitProgressView = null;
    overlayTutorial = null;
    shareIconState = null;
    backgroundServiceProxy.unbind(this);
    backgroundServiceProxy = null;
    exhibitController.unbindUI();
    exhibitController = null;
    exhibitPager = null;
    exhibitPagerContainer = null;
    loadingProgressBar = null;
    intentHandler = null;
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    // thumbnailGallery is assigned in onCreate; the check fails fast if onStart runs without it.
    Preconditions.checkNotNull(thumbnailGallery);
    super.onStart();
    // Position and asset id are null until setTourStopAdapter has installed an adapter on the
    // pager.
    Integer position = getPositionIfAdapterIsSet();
    CulturalEasyTracker.getInstance().activityStart(this,
        exhibitController.getExhibitId(), getAssetIdIfPagerSet(position), position,
        backgroundServiceProxy);

  }

  @Override
  protected void onStop() {
    Integer position = getPositionIfAdapterIsSet();
    CulturalEasyTracker.getInstance().activityStop(this,
        exhibitController.getExhibitId(), getAssetIdIfPagerSet(position), position,
        backgroundServiceProxy);
    super.onStop();
  }

  /**
   * Returns null instead of the 0 that getCurrentColumnIndex gives without an adapter, so the
   * tracker can tell "nothing loaded" apart from column 0.
   */
  private Integer getPositionIfAdapterIsSet() {
    Integer position = null;
    if (exhibitPager.getAdapter() != null) {
      position = getCurrentColumnIndex();
    }
    return position;
  }

  private String getAssetIdIfPagerSet(Integer position) {
    // Position can be null if content hasn't been loaded
    String assetId = null;
    // An asset id is read only for positions below the last index. For example, with an exhibit
    // size of 10, positions 0 to 8 get an asset id and position 9 gets null.
    if (position != null
        && position < exhibitController.getExhibitData().getExhibitSize() - 1) {
      assetId = exhibitController.getColumnData(position).getResourceKey().getAssetId();
    }
    return assetId;
  }

  @Override
  protected void onPause() {
    // Pause detaches the audio overlay and the pager's audio listeners; onResume only calls the
    // controller's resume.
    audioOverlay.clearManager();
    exhibitController.unregisterPagerAudioListeners();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    exhibitController.resume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Writes exactly what the restore branch of onCreate reads: the controller's bundle under the
    // controller's class name and the current column index.
    super.onSaveInstanceState(outState);
    outState.putParcelable(ExhibitActivityController.class.getName(),
        exhibitController.getSaveInstanceState());
    outState.putInt(STATE_KEY_CURRENT_COLUMN_POSITION, getCurrentColumnIndex());
  }

  /**
   * checkNotNull makes a call after onDestroy throw NullPointerException instead of returning
   * null.
   */
  public ExhibitActivityController getExhibitController() {
    return Preconditions.checkNotNull(exhibitController);
  }

  @Override
  public void showLoading() {
    // Views may only be touched on the main thread; the check enforces that before changing
    // visibility.
    ExtraPreconditions.checkMainThread();
    loadingProgressBar.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideLoading() {
    ExtraPreconditions.checkMainThread();
    loadingProgressBar.setVisibility(View.GONE);
  }

  @Override
  public void setTourStopAdapter(final ExhibitData exhibitData) {
    final ColumnsAdapter exhibitPageAdapter = new ColumnsAdapter(getSupportFragmentManager(),
        exhibitData);
    exhibitPager.setAdapter(exhibitPageAdapter);
    exhibitPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.unit_regular));
    exhibitPager.setPageMarginDrawable(R.color.white);
    exhibitPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // A selection is logged only if the fragment for that page already exists; pages whose
        // fragment has not been created yet are not logged.
        @SuppressWarnings("rawtypes")
        ExhibitColumnFragment cellFragment =
            exhibitPageAdapter.getFragmentIfAlreadyCreated(position);
        if (cellFragment != null) {
          ColumnData columnData = exhibitData.getColumnData().get(position);
          // Asset columns that have section data are logged with event 19; every other column is
          // logged with event 20.
          int event = 20;
          if (columnData instanceof AssetColumnData &&
              ((AssetColumnData) columnData).getSectionData() != null) {
            event = 19;
          }
          String assetId = (columnData instanceof CreditsColumnData)
              ? null : columnData.getResourceKey().getAssetId();
          CulturalEasyTracker.getInstance().logEvent(event,
              columnData.getResourceKey().getExhibitId(),
              assetId, cellFragment.getColumnPosition());
        }
      }

      @Override public void onPageScrolled(int position, float positionOffset,
          int positionOffsetPixels) {}

      @Override public void onPageScrollStateChanged(int state) {
        // Audio stops as soon as a drag begins, before any new page is selected, and also when the
        // drag ends back on the same page.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
          /* Stop audio when it becomes obvious the user wants to switch pages. */
          backgroundServiceProxy.stopAudio();
        }
      }
    });

  }

  @Override
  public void showExhibitPager() {
    ExtraPreconditions.checkMainThread();
    exhibitPagerContainer.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideExhibitPager() {
    exhibitPagerContainer.setVisibility(View.GONE);
  }

  @Override
  public void showGallery(boolean animate, Animation.AnimationListener listener) {
    // The gallery is given the current column index, which includes the current fragment's
    // immersive offset.
    thumbnailGallery.show(getCurrentColumnIndex(), animate, listener);
  }

  @Override
  public void hideGallery(boolean animate) {
    thumbnailGallery.hide(animate);
  }

  @Override
  public boolean isGalleryShown() {
    // Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
    return thumbnailGallery.getVisibility() == View.VISIBLE;
  }

  /**
   * Each state change invalidates the menu so that onCreateOptionsMenu rebuilds the items from the
   * new states.
   */
  private void updateGalleryIcon(IconState newIconState) {
    galleryIconState = newIconState;
    invalidateOptionsMenu();
  }

  private void updateShareIcon(IconState newIconState) {
    shareIconState = newIconState;
    invalidateOptionsMenu();
  }

  @Override
  public void showCreditsActionBar() {
    actionBarHelper.showTourStopCreditsCellActionBar();
  }

  @Override
  public void showPanelActionBar(boolean isSharingPossible) {
    actionBarHelper.showPanelActionBar(isSharingPossible);
  }

  @Override
  public void showManipulationActionBar(boolean isSharingPossible) {
    actionBarHelper.showManipulationActionBar(isSharingPossible);
  }

  @Override
  public void showSectionActionBar() {
    actionBarHelper.showSectionActionBar();
  }

  @Override
  public void showTutorialActionBar() {
    actionBarHelper.showTutorialActionBar();
  }

  @Override
  public void showGalleryActionBar() {
    actionBarHelper.showGalleryActionBar();
  }

  @Override
  public Intent createIntent(@SuppressWarnings("rawtypes") Class<? extends Activity> clasz) {
    return new Intent(this, clasz);
  }

  @Override
  public void startShareDialog(ShareData shareData) {
    intentHandler.fireShare(this, shareData);
  }

  @Override
  public void finishExhibitActivity() {
    finish();
  }

  @Override
  public void startHomePage() {
    Intent intent = new Intent(this, ExhibitListActivity.class);
    // With CLEAR_TOP, an existing ExhibitListActivity in the task is brought forward and the
    // activities above it are cleared; this activity also finishes itself.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  @Override
  public boolean isAccessibilityEnabled() {
    AccessibilityManager accessibilityManager =
        (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
    // Reports whether the system has accessibility enabled, as given by
    // AccessibilityManager.isEnabled.
    return accessibilityManager.isEnabled();
  }

  @Override
  public void showTutorial() {
    overlayTutorial.setVisibility(View.VISIBLE);

  }

  @Override
  public void hideTutorial() {
    overlayTutorial.setVisibility(View.GONE);
  }

  @Override
  public void showErrorDialog() {
    // Both a button click and a dismissal of the error dialog finish this activity, so the exhibit
    // screen is left either way.
    ErrorDialogFragment dialog = ErrorDialogFragment.showErrorDialog(this,
        R.string.network_error_message);
    dialog.setListener(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        finishExhibitActivity();
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        finishExhibitActivity();
      }
    });

  }

  @Override
  public ExhibitColumnFragment<?> getExhibitColumnFragment(int position) {
    // On a FragmentStatePagerAdapter, instantiateItem returns the fragment already held for that
    // position or creates one; the result is null while no adapter is set.
    return exhibitPager.getAdapter() == null ? null
        : (ExhibitColumnFragment<?>) exhibitPager.getAdapter().instantiateItem(exhibitPager,
            position);
  }

  /**
   * Attaches the overlay to the controller's audio manager; unbindAudioUi and onPause detach it
   * again.
   */
  public void bindAudioUi() {
    audioOverlay.setManager(exhibitController.getAudioManager());
  }

  public void unbindAudioUi() {
    audioOverlay.clearManager();
  }

  public void hideAudioUi() {
    audioOverlay.setVisibility(View.GONE);
  }

  @Override
  public void createProgressDots() {
    // The icon map and the maximum both come from the controller, so the dots reflect whatever
    // exhibit data it holds at the time of the call.
    exhibitProgressView.setIconMap(exhibitController.createImmersiveIndexSet());
    exhibitProgressView.setMaxValue(exhibitController.getExhibitProgressSize());
  }

  @Override
  public void showProgressDots() {
    exhibitProgressView.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideProgressDots() {
    exhibitProgressView.setVisibility(View.GONE);
  }

  @Override
  public void updateProgressDots(int currentColumnIndex, boolean isImmersive) {
    // The background is semi-transparent white on immersive columns and opaque white otherwise.
    exhibitProgressView.setCurrentValue(currentColumnIndex);
    exhibitProgressView.setBackgroundResource(isImmersive
        ? R.color.transparent_white_85 : R.color.white);
  }

  @Override
  public int getCurrentColumnIndex() {
    // A page can cover several columns, so the index is the controller's column for the page plus
    // the fragment's immersive offset. For example, if pageToColumnIndex(3) returns 5 and the
    // offset is 2, the result is 7. Without an adapter the result is 0.
    ExtraPreconditions.checkMainThread();
    int columnIndex;
    FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) exhibitPager.getAdapter();
    if (adapter != null) {
      ExhibitColumnFragment<?> currentFragment =
          (ExhibitColumnFragment<?>) adapter.instantiateItem(exhibitPager,
              exhibitPager.getCurrentItem());
      int immersiveOffset = currentFragment.getImmersiveOffset();
      columnIndex = exhibitController.pageToColumnIndex(exhibitPager.getCurrentItem())
          + immersiveOffset;
    } else {
      columnIndex = 0;
    }
    return columnIndex;
  }

  @Override
  public int getCurrentPagerIndex() {
    return exhibitPager.getCurrentItem();
  }

  @Override
  public void goToColumn(final PagerPosition pagerPosition) {
    ExtraPreconditions.checkMainThread();
    // The page is changed right away, but the offset can only be applied once the fragment on that
    // page exists.
    exhibitPager.setCurrentItem(pagerPosition.getPageIndex());
    // Wait until the new view is created and attached, then set the immersive offset.
    exhibitController.getMainExecutor().execute(new Runnable() {
      @Override
      public void run() {
        // instantiateItem returns the fragment now on the target page. The offset is animated and
        // the fragment is marked user-visible so that it acts as the selected page.
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) exhibitPager.getAdapter();
        @SuppressWarnings("rawtypes")
        ExhibitColumnFragment fragment = (ExhibitColumnFragment) adapter.instantiateItem(
            exhibitPager, pagerPosition.getPageIndex());
        fragment.setImmersiveOffsetWithAnimation(pagerPosition.getImmersiveOffset());
        fragment.setUserVisibleHint(true);
      }
    });
  }

  /**
   * Various states for the gallery and share icons in the action bar.
   */
  enum IconState {
    /**
     * VISIBLE shows an active item, DISABLED shows an inactive share item, and GONE leaves only a
     * hidden placeholder.
     */
    VISIBLE, GONE, DISABLED;
  }

  /**
   * Every show method starts from resetActionBar's base look (light grey background, standard
   * navigation, no title, Up enabled, both icons GONE) and then changes only what differs. Each
   * icon change invalidates the menu through the activity's update methods.
   */
  private class ActionBarHelper {
    private final ActionBar actionBar;

    private ActionBarHelper(ActionBar actionBar) {
      this.actionBar = actionBar;
    }

    public void showPanelActionBar(boolean isSharingPossible) {
      // For example, a panel where sharing is impossible ends with gallery VISIBLE and share
      // DISABLED, so the menu shows an active gallery button and a greyed share button.
      resetActionBar();
      updateGalleryIcon(IconState.VISIBLE);
      updateShareIcon(isSharingPossible ? IconState.VISIBLE : IconState.DISABLED);
    }

    public void showManipulationActionBar(boolean isSharingPossible) {
      resetActionBar();
      updateGalleryIcon(IconState.GONE);
      updateShareIcon(isSharingPossible ? IconState.VISIBLE : IconState.DISABLED);
    }

    public void showTourStopCreditsCellActionBar() {
      resetActionBar();
      updateGalleryIcon(IconState.VISIBLE);
      updateShareIcon(IconState.GONE);
    }

    public void showSectionActionBar() {
      resetActionBar();
      updateGalleryIcon(IconState.VISIBLE);
      // TODO: allow manipulating individual sections, and set disabled state accordingly.
      updateShareIcon(IconState.DISABLED);
    }

    /**
     * The tutorial bar keeps both icons GONE from the reset and also turns off the Up affordance.
     */
    private void showTutorialActionBar() {
      resetActionBar();
      // Override the quantum_grey_100 background set by resetActionBar().
      actionBar.setBackgroundDrawable(
          new ColorDrawable(getResources().getColor(R.color.quantum_grey_900)));
      actionBar.setDisplayHomeAsUpEnabled(false);
    }

    /**
     * In gallery mode both icons stay GONE from the reset, and the exhibit title is shown in their
     * place.
     */
    private void showGalleryActionBar() {
      resetActionBar();
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(exhibitController.getExhibitData().getTitleHtml());
    }

    private void resetActionBar() {
      actionBar.setBackgroundDrawable(
          new ColorDrawable(getResources().getColor(R.color.quantum_grey_100)));
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
      updateGalleryIcon(IconState.GONE);
      updateShareIcon(IconState.GONE);
      // The menu is invalidated again at the end; callers that then change icons trigger further
      // rebuilds.
      invalidateOptionsMenu();
    }
  }

}
