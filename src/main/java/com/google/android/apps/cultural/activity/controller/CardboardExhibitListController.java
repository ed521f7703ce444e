package com.google.android.apps.cultural.activity.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.concurrent.PausableFutureCallback;
import com.google.android.apps.cultural.content.ExhibitListData;
import com.google.android.apps.cultural.content.ExhibitListItemData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.ui.controller.Controller;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Controls cardboard exhibit list UI state.
 */
public class CardboardExhibitListController implements Parcelable, Controller<
    CardboardExhibitListController, CardboardExhibitListController.UI> {

  /**
   * Controller UI interface
   */
  public interface UI extends Controller.UI<CardboardExhibitListController> {

    /**
     * Start exhibit activity with the specified exhibit.
     *
     * @param exhibitId exhibit ID.
     * @param exhibitHash exhibit layout hash used to uniquely identify exhibit layout of exhibit
     * @param exhibitTitleHtml exhibit title in HTML format or null if not known.
     * @param isMyExhibit Whether is part of the current user's curated exhibits
     */
    void startExhibitActivityCardboard(String exhibitId, String exhibitHash, String exhibitTitleHtml,
        boolean isMyExhibit);

    /** Called when the data set has changed. */
    void notifyDataSetChanged();

    /**
     * Finishes the activity.
     */
    void finish();

    /**
     * Launches the activity that shows the given exhibit's exhibits
     *
     * @param exhibitId the exhibit id
     * @param isMyExhibit Whether is part of the current user's curated exhibits
     */
    void startExhibitListActivityCardboard(String exhibitId, boolean isMyExhibit);

    /** If we're having trouble getting data, say so in an error dialog. */
    void showDataErrorDialog();
  }

  @SuppressWarnings("UnusedDeclaration")
  public static final CardboardExhibitListController.Creator CREATOR =
      new CardboardExhibitListController.Creator();

  /** Debug flag */
  private static final boolean DEBUG = false;
  /** This log tag name */
  protected static final String TAG = "ci.CardboardELC";

  /**
   * Null while no UI is bound.
   */
  private UI ui;
  private ExhibitListData exhibits;
  private boolean showingMyExhibits;

  private BackgroundServiceProxy bgServiceProxy;
  private Executor mainExecutor;
  private AndroidPreferences androidPreferences;

  public CardboardExhibitListController(ExhibitListData exhibitsData) {
    this.exhibits = exhibitsData;
  }

  public CardboardExhibitListController() {
    // Starts from an empty list so getExhibits and hasMoreExhibits work before any load.
    this(new ExhibitListData.Builder().build());
  }

  public CardboardExhibitListController(CardboardExhibitListController exhibitsController) {
    // Takes only the other controller's list data. The proxy, executor, preferences and mode must
    // be set again.
    this(exhibitsController.exhibits);
  }

  /**
   * Sets whether to show all exhibits or only myexhibits
   *
   * @param myExhibits flag
   */
  public void setShowingMyExhibits(boolean myExhibits) {
    this.showingMyExhibits = myExhibits;
  }

  public void setBackgroundServiceProxy(BackgroundServiceProxy proxy) {
    this.bgServiceProxy = proxy;
  }

  public void setMainExecutor(Executor executor) {
    this.mainExecutor = executor;
  }

  public void setPreferences(AndroidPreferences androidPreferences) {
    this.androidPreferences = androidPreferences;
  }

  @Override
  public void bindUI(UI ui) {
    ExtraPreconditions.checkMainThread();
    // Preferences must be set before any UI binds.
    Preconditions.checkNotNull(androidPreferences);
    this.ui = ui;
    // Paired with pause() in unbindUI. It acts on whichever PausableFutureCallback is current, and
    // that object is replaced after every result.
    exhibitListDataCallback.getPausableCallback().start();
  }

  public void initExhibits() {
    Log.i(TAG, "initExhibits");
    bgServiceProxy.initExhibits();
  }

  @Override
  public void unbindUI() {
    ExtraPreconditions.checkMainThread();
    this.ui = null;
    exhibitListDataCallback.getPausableCallback().pause();
  }

  /**
   * Return true if this controller is listing my exhibits
   */
  public boolean isMyExhibitsShowing() {
    return showingMyExhibits;
  }

  /**
   * Called from the activity when it is ready to load data. This is where we kick off the process
   * to get the first batch of data from the background service.
   * If a load is already in progress this does nothing, so it should be safe to call it as many
   * times as desired (in case the framework restarts the activity, for example).
   *
   * @return A Future value representing the load operation, or null if a load is in progress.
   */
  public ListenableFuture<ExhibitListData> loadListData() {
    ExtraPreconditions.checkMainThread();
    Log.i(TAG, "Load list data");

    // A non-null future means a load is in flight. The field is cleared only when that load
    // succeeds or fails.
    if (exhibitListDataCallback.getFuture() == null) {
      // Clearing first makes onSuccess merge the new page into an empty list, so it replaces the
      // old items instead of being appended.
      clearExhibits();

      // Start the process to load all the tours we're going to show.
      ListenableFuture<ExhibitListData> dataFuture;
      if (isMyExhibitsShowing()) {
        dataFuture = bgServiceProxy.getMyExhibits();
      } else {
        dataFuture = bgServiceProxy.getExhibitList();
      }

      // Make the future do a few things when the data loads.
      exhibitListDataCallback.setFuture(dataFuture);

      return dataFuture;
    } else {
      // Don't do anything, since a load is already in progress.
      return null;
    }
  }

  /**
   * Attempts to load more tours starting where we last left off. If there are no more tours to load
   * or we're currently loading more tours, don't do anything.
   */
  public void loadMoreData() {
    ExtraPreconditions.checkMainThread();

    Log.i(TAG, "#loadMoreData");

    // Continues from the token of the last merged page. onSuccess appends the new items to the
    // current list.
    if (exhibits.hasMoreExhibits()) {
      if (exhibitListDataCallback.getFuture() == null) {
        ListenableFuture<ExhibitListData> newExhibitsFuture;
        if (isMyExhibitsShowing()) {
          newExhibitsFuture = bgServiceProxy.getMyExhibits(exhibits.getNextToken());
        } else {
          newExhibitsFuture = bgServiceProxy.getExhibitList(exhibits.getNextToken());
        }
        exhibitListDataCallback.setFuture(newExhibitsFuture);
      }
    }
  }

  /**
   * Return whether the first chunk of data is loading, as opposed to loading more chunks of the
   * feed.
   */
  public boolean isInitialLoading() {
    ExtraPreconditions.checkMainThread();
    // An empty list with a load in flight means the first page. Once items exist, further loads
    // count as paging.
    return exhibits.getItems().isEmpty() && exhibitListDataCallback.getFuture() != null;
  }

  /**
   * Sets the exhibit list data for this controller, replacing any existing data.
   */
  public void setData(ExhibitListData exhibitListData) {
    ExtraPreconditions.checkMainThread();

    Log.i(TAG, "#setData");

    CulturalEasyTracker.getInstance().logEvent(49);

    this.exhibits = exhibitListData;

    if (ui != null) {
      ui.notifyDataSetChanged();
    }
  }

  /**
   * Pass on the message to the UI to start the exhibit list activity. If the backgroundservice is
   * in the middle of an attempt to resolve an authentication exception, inform it that the UI has
   * started (regardless of the success of that user's attempt to resolve the exception).
   *
   * @param exhibitId the associated exhibit id
   */
  public void startExhibitListCardboard(String exhibitId) {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(ui);
    // Called before every hand-off to the UI, whether or not an auth recovery was in progress.
    bgServiceProxy.resetAccountAuthenticationState();
    ui.startExhibitListActivityCardboard(exhibitId, this.isMyExhibitsShowing());
  }

  /**
   * Pass on the message to the UI to start the exhibit activity. If the backgroundservice is in the
   * middle of an attempt to resolve an authentication exception, inform it that the UI has started
   * (regardless of the success of that user's attempt to resolve the exception).
   *
   * @param exhibitId id of the exhibit
   * @param exhibitHash exhibit layout hash used to uniquely identify exhibit layout
   * @param exhibitTitleHtml exhibit title in HTML format
   */
  public void startExhibitCardboard(String exhibitId, String exhibitHash, String exhibitTitleHtml) {
    ExtraPreconditions.checkMainThread();
    Preconditions.checkNotNull(ui);
    bgServiceProxy.resetAccountAuthenticationState();
    ui.startExhibitActivityCardboard(exhibitId, exhibitHash, exhibitTitleHtml, this.isMyExhibitsShowing());
  }

  public void showMyExhibits(boolean select) {
    ExtraPreconditions.checkMainThread();

    // Unlike loadListData, this replaces a running load. A cancelled load reports
    // CancellationException, which shows no error dialog.
    if (this.exhibitListDataCallback.getFuture() != null) {
      this.exhibitListDataCallback.getFuture().cancel(true);
      exhibitListDataCallback.pausableCallback =
          exhibitListDataCallback.pausableCallback.createNonExecutedCopy();
    }
    this.showingMyExhibits = select;
    // Cleared before the new request so its page is not merged with the old mode's items.
    clearExhibits();

    exhibitListDataCallback.setFuture(select ?
        bgServiceProxy.getMyExhibits() : bgServiceProxy.getExhibitList());
    // Needs a bound UI. checkNotNull throws otherwise.
    updateUiToLoadingStarted();
  }

  public boolean handleBackPressed() {
    ExtraPreconditions.checkMainThread();
    ui.finish();
    return true;
  }

  @SuppressWarnings("unchecked")
  public List<ExhibitListItemData> getExhibits() {
    return exhibits.getItems();
  }

  /** Returns true if there are more exhibits that are not currently loaded in this view */
  public boolean hasMoreExhibits() {
    return exhibits.hasMoreExhibits();
  }

  public boolean isExhibitListOffline() {
    return exhibits.isOffline();
  }

  /**
   * This is a stub since info card is not supported in Cardboard.
   */
  public void showExhibitInfo(int position) {
    throw new UnsupportedOperationException("Cardboard can't show exhibit info at the moment");
  }

  private class ExhibitListDataFutureCallback implements FutureCallback<ExhibitListData> {

    @Override
    public void onSuccess(ExhibitListData exhibitsData) {
      // Appends each result to the current list. First loads begin empty because of clearExhibits.
      setData(new ExhibitListData.Builder().add(exhibits).add(exhibitsData).build());
    }

    @Override
    public void onFailure(Throwable t) {
      /* errors are handled by ListControllerPausableFutureCallback. */
    }
  }

  /**
   * Every list request goes through this wrapper, which also tracks the in-flight future.
   */
  private ListControllerPausableFutureCallback<ExhibitListData> exhibitListDataCallback =
      new ListControllerPausableFutureCallback<>(new ExhibitListDataFutureCallback());

  /**
   * Returns feedback data about the loaded exhibits as a JSON string.
   */
  public String getFeedbackData() {
    ImmutableMap.Builder<String, Object> map = ImmutableMap.builder();
    map.put("has_more_primary_exhibits", exhibits.hasMoreExhibits());
    // Only ids are reported, in list order.
    map.put("exhibits"
        , ImmutableList.copyOf(Iterables.transform(getExhibits(), ExhibitListItemData.GET_ID_FUNCTION)));
    JSONObject obj = new JSONObject(map.build());
    return obj.toString();
  }

  public void clearExhibits() {
    exhibits = new ExhibitListData.Builder().build();
  }

  public void updateUiToLoadingStarted() {
    Preconditions.checkNotNull(ui);
    CulturalEasyTracker.getInstance().logEvent(50);
    ui.notifyDataSetChanged();
  }

  // *****************************************************************************
  // *** Parcelable
  // *****************************************************************************

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    ExtraPreconditions.checkMainThread();
    // Only the list data is written. The Creator rebuilds the controller with default mode and no
    // services.
    out.writeParcelable(exhibits, flags);
  }

  /**
   * Wraps the list callback to track the in-flight future and swap in a fresh
   * PausableFutureCallback after every result.
   */
  private class ListControllerPausableFutureCallback<T> implements FutureCallback<T> {
    private final FutureCallback<T> callback;
    private PausableFutureCallback<T> pausableCallback;
    private ListenableFuture<T> future = null;

    public ListControllerPausableFutureCallback(FutureCallback<T> callback) {
      this.callback = callback;
      pausableCallback = new PausableFutureCallback<>(this);
    }

    public void onFailure(Throwable t) {
      ExtraPreconditions.checkMainThread();
      // A replaced load that was cancelled must not clear the newer tracked load.
      if (t instanceof CancellationException && future != null && !future.isCancelled()) {
        return;
      }
      // Cleared before the inner callback runs so it can start the next load at once.
      future = null;
      // setFuture registers whichever copy is current, so each request gets a fresh one.
      pausableCallback = pausableCallback.createNonExecutedCopy();
      callback.onFailure(t);

      // if there was an exception, tell the UI
      if (t == null || t instanceof CancellationException ||
          t.getCause() instanceof UserRecoverableAuthException) {
        return;
      }

      // there was an actual error loading data
      Log.e(TAG, "Loading data error", t);
      ui.showDataErrorDialog();
    }

    public void onSuccess(T result) {
      ExtraPreconditions.checkMainThread();
      future = null;
      // Same reset as onFailure, so the next request is registered with a fresh copy.
      pausableCallback = pausableCallback.createNonExecutedCopy();
      callback.onSuccess(result);
    }

    public PausableFutureCallback<T> getPausableCallback() {
      return pausableCallback;
    }

    public void setFuture(ListenableFuture<T> future) {
      ExtraPreconditions.checkMainThread();
      // Null futures are rejected. Delivery goes through mainExecutor, which must be set
      // beforehand.
      this.future = Preconditions.checkNotNull(future);
      Futures.addCallback(future, pausableCallback, mainExecutor);
    }

    public ListenableFuture<T> getFuture() {
      return future;
    }
  }

  /**
   * Class definition to create the controller from parcelable when being restored
   */
  public static class Creator implements
      Parcelable.Creator<CardboardExhibitListController> {

    @Override
    public CardboardExhibitListController createFromParcel(Parcel source) {
      // Reads the list data with this class's class loader.
      ExhibitListData exhibitsData = source.readParcelable(getClass().getClassLoader());
      CardboardExhibitListController controller = new CardboardExhibitListController(exhibitsData);
      return controller;
    }

    @Override
    public CardboardExhibitListController[] newArray(int size) {
      return new CardboardExhibitListController[size];
    }
  }
}
