/*
 * Drives a paged exhibit list: it requests pages from the background service proxy, merges each
 * arriving page into the current ExhibitListData, and pushes loading, offline and more-available
 * state to a bound UI. At most one list request is tracked at a time, in a
 * ListControllerPausableFutureCallback. Completions of that request are delivered on mainExecutor,
 * and its pausable callback is started by bindUI and paused by unbindUI. Whether all exhibits or
 * my exhibits are fetched comes from a lazily created PartnerOverviewManager that holds a
 * reference back to this controller. The collaborators must be injected through the setters before
 * bindUI or any load, and only the exhibit data survives parceling.
 */
package com.google.android.apps.cultural.activity.controller;

import static com.google.android.apps.cultural.util.ExtraPreconditions.checkMainThread;
import static com.google.common.base.Preconditions.checkNotNull;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalAccount;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.concurrent.PausableFutureCallback;
import com.google.android.apps.cultural.content.ExhibitListData;
import com.google.android.apps.cultural.content.ExhibitListItemData;
import com.google.android.apps.cultural.content.ExhibitListItemViewBuilder;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.ui.controller.Controller;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class ExhibitListController
        implements Parcelable, Controller<ExhibitListController, ExhibitListController.UI> {

    protected static final String TAG = "ci.ExhibitListController";
    private static final boolean DEBUG = false;

    public static final ExhibitListController.Creator CREATOR =
            new ExhibitListController.Creator();

    private BackgroundServiceProxy bgServiceProxy;
    private Executor mainExecutor;
    private AndroidPreferences androidPreferences;
    private CulturalAccount culturalAccount;
    private PartnerOverviewManager partnerOverviewManager;

    private UI ui;
    /**
     * Current list: replaced wholesale by setData and clearExhibits, and grown by the success
     * callback, which appends each arriving page.
     */
    private ExhibitListData exhibits;

    /**
     * Tracks the single in-flight list request; a non-null getFuture() means a load is pending,
     * and that blocks new loads.
     */
    private ListControllerPausableFutureCallback<ExhibitListData> exhibitListDataCallback;

    /**
     * No collaborators are set here, so the setters must be called before binding or loading.
     */
    public ExhibitListController(ExhibitListData exhibits) {
        exhibitListDataCallback = new ListControllerPausableFutureCallback<>(
                new ExhibitListDataFutureCallback());
        this.exhibits = exhibits;
    }

    public ExhibitListController() {
        this(new ExhibitListData.Builder().build());
    }

    /**
     * Copies only the exhibit data reference; the other controller's injected collaborators, UI
     * and pending request are not carried over.
     */
    public ExhibitListController(ExhibitListController other) {
        this(other.exhibits);
    }

    public void setBackgroundServiceProxy(BackgroundServiceProxy bgServiceProxy) {
        this.bgServiceProxy = bgServiceProxy;
    }

    public void setMainExecutor(Executor mainExecutor) {
        this.mainExecutor = mainExecutor;
    }

    public void setAccount(CulturalAccount account) {
        this.culturalAccount = account;
    }

    public void setPreferences(AndroidPreferences preferences) {
        this.androidPreferences = preferences;
    }

    @Override
    public void bindUI(UI ui) {
        // Requires the account and preferences to be injected already. The pausable callback is
        // started here and paused in unbindUI. The initMyExhibit call below creates the partner
        // manager if needed, so bgServiceProxy and mainExecutor must also be set.
        checkMainThread();
        checkNotNull(culturalAccount);
        checkNotNull(androidPreferences);
        this.ui = ui;
        exhibitListDataCallback.getPausableCallback().start();

        // Refreshes the spinner state.
        getPartnerOverviewManager().initMyExhibit();
    }

    public void initExhibits() {
        Log.i(TAG, "initExhibits");
        // Runs after every setData and after every failed list request.
        bgServiceProxy.initExhibits();
    }

    @Override
    public void unbindUI() {
        checkMainThread();
        // With ui cleared, updateUiToLoadingStarted and setData skip their UI updates.
        ui = null;
        exhibitListDataCallback.getPausableCallback().pause();
    }

    @VisibleForTesting
    public void setPartnerOverviewManager(PartnerOverviewManager partnerOverviewManager) {
        this.partnerOverviewManager = partnerOverviewManager;
    }

    public PartnerOverviewManager getPartnerOverviewManager() {
        checkMainThread();
        // Created on first use and then reused; the manager's constructor also rejects a null
        // preferences object.
        if (partnerOverviewManager == null) {
            checkNotNull(bgServiceProxy);
            checkNotNull(mainExecutor);
            this.partnerOverviewManager =
                    new PartnerOverviewManager(bgServiceProxy, mainExecutor, this, androidPreferences);
        }
        return partnerOverviewManager;
    }

    /**
     * Behaves like loadListData but requires a bound UI; it also returns null when a request is
     * already pending.
     */
    public ListenableFuture<ExhibitListData> loadListDataWithUi() {
        checkNotNull(ui);
        checkMainThread();

        ListenableFuture<ExhibitListData> future = loadListData();
        return future;
    }

    public ListenableFuture<ExhibitListData> loadListData() {
        checkMainThread();
        Log.i(TAG, "Load list data");

        // Requests the list unless a request is already pending.
        ListenableFuture<ExhibitListData> exhibitDataFuture = null;
        if (exhibitListDataCallback.getFuture() == null) {
            // A fresh load starts from an empty list, because the success callback appends the
            // result to whatever exhibits holds.
            clearExhibits();
            // Reads the field directly, so the partner manager must already exist, for example
            // after bindUI.
            if (partnerOverviewManager.isMyExhibitsShowing()) {
                exhibitDataFuture = bgServiceProxy.getMyExhibits();
            } else {
                exhibitDataFuture = bgServiceProxy.getExhibitList();
            }
            updateUiToLoadingStarted();
            exhibitListDataCallback.setFuture(exhibitDataFuture);
        }
        // Null when a request was already pending; otherwise the newly started request.
        return exhibitDataFuture;
    }

    public void loadMoreData() {
        checkMainThread();
        Log.i(TAG, "#loadMoreData");
        // Fetches the next page only when the last response reported more and nothing is pending,
        // so repeated triggers collapse into one request. The list is not cleared, so 20 loaded
        // items plus a 20-item page become 40.
        if (exhibits.hasMoreExhibits() && exhibitListDataCallback.getFuture() == null) {
            ListenableFuture<ExhibitListData> future;
            if (partnerOverviewManager.isMyExhibitsShowing()) {
                future = bgServiceProxy.getMyExhibits(exhibits.getNextToken());
            } else {
                future = bgServiceProxy.getExhibitList(exhibits.getNextToken());
            }
            exhibitListDataCallback.setFuture(future);
        }
    }

    public boolean isInitialLoading() {
        checkMainThread();
        // True only while the first page loads. During a next-page load the list is already
        // non-empty, so this returns false.
        return exhibits.getItems().isEmpty() && exhibitListDataCallback.getFuture() != null;
    }

    /**
     * Logs a tracker event, replaces the whole list, hides the spinner and refreshes a bound UI.
     * The offline header is only switched on here, and updateUiToLoadingStarted switches it off.
     * The footer follows hasMoreExhibits of the new data.
     */
    public void setData(ExhibitListData data) {
        checkMainThread();
        Log.i(TAG, "#setData");
        CulturalEasyTracker.getInstance().logEvent(49);
        this.exhibits = data;
        getPartnerOverviewManager().hideLoadingSpinner();
        if (ui != null) {
            ui.notifyDataSetChanged();

            if (isExhibitListOffline()) {
                ui.showOfflineHeader(true);
            }

            ui.showLoadingMore(hasMoreExhibits());
        }
        initExhibits();
    }

    public void startExhibit(String exhibitId, String exhibitHash, String lowresImageUrl) {
        checkMainThread();
        checkNotNull(ui);
        // Resets the service's account authentication state before each launch and passes along
        // the partner manager's current my-exhibits flag.
        bgServiceProxy.resetAccountAuthenticationState();
        ui.startExhibitActivity(exhibitId, exhibitHash, lowresImageUrl, partnerOverviewManager.isMyExhibitsShowing());
    }

    public void startExhibitCardboard(String exhibitId, String exhibitHash, String lowresImageUrl) {
        checkMainThread();
        checkNotNull(ui);
        bgServiceProxy.resetAccountAuthenticationState();
        ui.startExhibitActivityCardboard(exhibitId, exhibitHash, lowresImageUrl,
                partnerOverviewManager.isMyExhibitsShowing());
    }

    public void startExhibitListCardboard(String lowresImageUrl, boolean isMyExhibitSelected) {
        checkMainThread();
        checkNotNull(ui);
        bgServiceProxy.resetAccountAuthenticationState();
        ui.startExhibitListActivityCardboard(lowresImageUrl, isMyExhibitSelected);
    }

    /**
     * Adapter handed to list item views so that their taps reach this controller's start methods
     * and they can get at the service proxy.
     */
    private final ExhibitListItemViewBuilder.ExhibitStarter exhibitStarter =
            new ExhibitListItemViewBuilder.ExhibitStarter() {

                @Override
                public void startExhibit(String exhibitId, String exhibitHash, String lowresImageUrl) {
                    ExhibitListController.this.startExhibit(exhibitId, exhibitHash, lowresImageUrl);
                }

                @Override
                public BackgroundServiceProxy getBackgroundService() {
                    return bgServiceProxy;
                }

                @Override
                public void startExhibitCardboard(String exhibitId, String exhibitHash, String lowresImageUrl) {
                    ExhibitListController.this.startExhibitCardboard(exhibitId, exhibitHash, lowresImageUrl);
                }

                @Override
                public void startExhibitListCardboard(String lowresImageUrl, String exhibitTitle) {
                    // The title argument is not forwarded; the selection flag is read from the
                    // partner manager instead.
                    ExhibitListController.this.startExhibitListCardboard(lowresImageUrl,
                            ExhibitListController.this.getPartnerOverviewManager().isMyExhibitsShowing());
                }

            };

    public ExhibitListItemViewBuilder.ExhibitStarter getExhibitStarter() {
        return exhibitStarter;
    }

    public void showMyExhibits(boolean isMyExhibits) {
        checkMainThread();
        // Cancels any pending request and swaps in an unexecuted copy of the pausable callback, so
        // the old and new futures get separate callback instances. The cancellation that then
        // reaches onFailure is ignored, because the tracked future is by then the new, uncancelled
        // one.
        if (exhibitListDataCallback.getFuture() != null) {
            exhibitListDataCallback.getFuture().cancel(true);
            exhibitListDataCallback.pausableCallback =
                    exhibitListDataCallback.pausableCallback.createNonExecutedCopy();
        }
        clearExhibits();
        // The list choice comes from the argument, not from the partner manager's flag.
        exhibitListDataCallback.setFuture(
                isMyExhibits ? bgServiceProxy.getMyExhibits() : bgServiceProxy.getExhibitList());
        updateUiToLoadingStarted();
    }

    public boolean handleBackPressed() {
        checkMainThread();
        checkNotNull(ui);
        // Always consumes the back press by finishing the UI.
        ui.finish();
        return true;
    }

    public List<ExhibitListItemData> getExhibits() {
        return exhibits.getItems();
    }

    public boolean hasMoreExhibits() {
        return exhibits.hasMoreExhibits();
    }

    public boolean isExhibitListOffline() {
        return exhibits.isOffline();
    }

    public void showExhibitInfo(int position, boolean cardboardEnabled) {
        // The position indexes the current items, and an out-of-range position makes List.get
        // throw.
        ExhibitListItemData exhibit = exhibits.getItems().get(position);
        ui.showExhibitInfo(exhibit, cardboardEnabled);
    }

    public String getFeedbackData() {
        // Produces a JSON object holding the more-available flag and the exhibit ids in list
        // order.
        ImmutableMap.Builder<String, Object> map = ImmutableMap.builder();
        map.put("has_more_primary_exhibits", exhibits.hasMoreExhibits());
        map.put("exhibits", ImmutableList.copyOf(
                Iterables.transform(getExhibits(), ExhibitListItemData.GET_ID_FUNCTION)));
        JSONObject json = new JSONObject(map.build());
        return json.toString();
    }

    public void clearExhibits() {
        // After this reset, the next successful response forms the whole list.
        exhibits = new ExhibitListData.Builder().build();
    }

    public void updateUiToLoadingStarted() {
        // Skipped while unbound. Hiding the offline header here undoes any header setData showed,
        // and the footer stays hidden until the next setData.
        if (ui != null) {
            CulturalEasyTracker.getInstance().logEvent(50);
            getPartnerOverviewManager().showLoadingSpinner();
            ui.showOfflineHeader(false);
            ui.showLoadingMore(false);
            ui.notifyDataSetChanged();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        checkMainThread();
        // Only the exhibit data is written, and Creator reads it back with a single
        // readParcelable.
        dest.writeParcelable(exhibits, flags);
    }

    /**
     * A {@link PausableFutureCallback} wrapper based on a given {@code FutureCallback}.
     *
     * @param <T> the type of values in {@link ListenableFuture}s for which this can be used.
     */
    private class ListControllerPausableFutureCallback<T> implements FutureCallback<T> {
        /**
         * The delegate that receives completions which pass this wrapper's cancellation filter.
         */
        private final FutureCallback<T> callback;
        /**
         * Its delegate is this wrapper. setFuture registers it with each future, and it is
         * replaced by an unexecuted copy after each completion or cancellation swap, so every
         * request gets its own instance.
         */
        private PausableFutureCallback<T> pausableCallback;

        /**
         * The request currently awaited; clearing it on completion reopens loading.
         */
        @Nullable
        private ListenableFuture<T> future = null;

        /**
         * Constructs an instance with the given callback.
         */
        public ListControllerPausableFutureCallback(FutureCallback<T> callback) {
            this.callback = callback;
            pausableCallback = new PausableFutureCallback<>(this);
        }

        @Override
        public void onFailure(Throwable t) {
            checkMainThread();
            // A cancelled request that was replaced leaves the currently tracked request alone.
            if (t instanceof CancellationException && future != null && !future.isCancelled()) {
                return;
            }
            // Clears the tracked request so that later loads may start, and prepares a fresh
            // pausable callback for the next future.
            future = null;
            pausableCallback = pausableCallback.createNonExecutedCopy();
            callback.onFailure(t);

            // Cancellations and failures caused by UserRecoverableAuthException go to the delegate
            // silently. Any other failure is logged and shown as an error dialog after the
            // delegate has run.
            if (t != null && !(t instanceof CancellationException) && !(t.getCause()
                    instanceof UserRecoverableAuthException)) {
                Log.e(TAG, "Loading data error", t);
                ui.showDataErrorDialog();
            }
        }

        @Override
        public void onSuccess(T result) {
            checkMainThread();
            // Cleared before the delegate runs, so isInitialLoading and the load methods see no
            // pending request while setData executes.
            future = null;
            pausableCallback = pausableCallback.createNonExecutedCopy();
            callback.onSuccess(result);
        }

        public PausableFutureCallback<T> getPausableCallback() {
            return pausableCallback;
        }

        /**
         * Sets the {@code future} for which to wait for completion.
         */
        public void setFuture(ListenableFuture<T> future) {
            checkMainThread();
            // Rejects null and replaces the tracked future without cancelling the previous one.
            // The completion is delivered on mainExecutor.
            this.future = checkNotNull(future);
            Futures.addCallback(future, pausableCallback, mainExecutor);
        }

        /**
         * Returns the future for which this callback is or was waiting for completion
         * of. Returns {@code null} if it is not waiting for one.
         */
        @Nullable
        public ListenableFuture<T> getFuture() {
            return future;
        }
    }

    /**
     * Callback for the {@link ExhibitListData}.
     */
    private final class ExhibitListDataFutureCallback implements FutureCallback<ExhibitListData> {
        @Override
        public void onFailure(Throwable t) {
            // A failed request still triggers the background initialization that setData would
            // otherwise have done.
            initExhibits();
        }

        @Override
        public void onSuccess(ExhibitListData result) {
            // Appends the new page after the current items; after clearExhibits the current list
            // is empty, so a first page stands alone.
            setData(new ExhibitListData.Builder().add(exhibits).add(result).build());
        }
    }

    public static interface UI extends Controller.UI<ExhibitListController> {
        void showDataErrorDialog();

        void finish();

        void startExhibitActivity(
                String exhibitId,
                String exhibitHash,
                String lowresImageUrl,
                boolean isMyExhibitSelected);

        void startExhibitActivityCardboard(
                String exhibitId,
                String exhibitHash,
                String lowresImageUrl,
                boolean isMyExhibitSelected);

        void startExhibitListActivityCardboard(String lowresImageUrl, boolean isMyExhibitSelected);

        void notifyDataSetChanged();

        void notifyAppVersionObsolete();

        void showLoadingMore(boolean shouldShow);

        void showOfflineHeader(boolean offline);

        void showExhibitInfo(ExhibitListItemData exhibit, boolean cardboardEnabled);

        void displayLogInError();
    }

    /**
     * Recreates a controller from the exhibit list stored in a parcel.
     */
    public static class Creator implements Parcelable.Creator<ExhibitListController> {
        @Override
        public ExhibitListController createFromParcel(Parcel source) {
            // Uses this Creator's class loader. The rebuilt controller has no collaborators or UI
            // until they are set again.
            ExhibitListData exhibits =
                    source.readParcelable(getClass().getClassLoader());

            ExhibitListController controller = new ExhibitListController(exhibits);

            return controller;
        }

        @Override
        public ExhibitListController[] newArray(int size) {
            return new ExhibitListController[size];
        }
    }
}
