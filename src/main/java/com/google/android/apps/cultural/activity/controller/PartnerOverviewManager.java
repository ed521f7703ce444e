/*
 * Runs the partner overview controls. It shows partner data, using supplied fallback data until a
 * fetched copy arrives, and turns partner fields into dialer, map, directions, browser and share
 * requests on the bound UI. It also owns the my-exhibits toggle. Toggling forwards to
 * ExhibitListController, which reads isMyExhibitsShowing back when it loads pages or opens
 * exhibits, and the toggle is saved and restored through a Bundle. setFallbackPartnerData must be
 * called before bindUI, and an initMyExhibit call made while unbound is replayed on the next bind.
 */
package com.google.android.apps.cultural.activity.controller;

import static com.google.android.apps.cultural.util.ExtraPreconditions.checkMainThread;
import static com.google.common.base.Preconditions.checkNotNull;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalShareUrlBuilder;
import com.google.android.apps.cultural.content.PartnerOverviewData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.ui.controller.Controller;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

public class PartnerOverviewManager
        implements Controller<PartnerOverviewManager, PartnerOverviewManager.UI> {

    protected static final boolean DEBUG = false;
    protected static final String TAG = "ci.PrtnrOvrvwCtrl";

    /**
     * Key inside the nested Bundle that saveState stores under this class's name.
     */
    private static final String SHOW_MY_EXHIBIT_KEY = "show-my-exhibit";
    /**
     * Joins the partner name and the address lines in map queries.
     */
    private static final String ADDRESS_SEPARATOR = ", ";

    private final BackgroundServiceProxy backgroundService;
    private final Executor mainExecutor;
    private final ExhibitListController exhibitListController;
    private final AndroidPreferences preferences;

    /**
     * Copied from the UI on each bind; it stays empty until the first bind.
     */
    private String partnerName = "";

    @Nullable
    private UI ui;

    /**
     * Whether my exhibits are shown; kept in the saved instance state.
     */
    private boolean myExhibitShowing;
    /**
     * Set when initMyExhibit runs without a UI, consumed by bindUI and dropped by unbindUI.
     */
    private boolean initMyExhibitsOnBind = false;

    /**
     * Partner data received from the background service, or {@code null} if it hasn't arrived yet,
     * in which case {@link #fallbackPartnerData} is used.
     */
    @Nullable
    private PartnerOverviewData partnerOverviewData;

    /**
     * Partner data used until {@link #partnerOverviewData} is available.
     */
    private PartnerOverviewData fallbackPartnerData;

    public PartnerOverviewManager(BackgroundServiceProxy backgroundService,
            Executor mainExecutor, ExhibitListController exhibitListController,
            AndroidPreferences preferences) {
        this.backgroundService = checkNotNull(backgroundService);
        this.mainExecutor = checkNotNull(mainExecutor);
        this.exhibitListController = checkNotNull(exhibitListController);
        this.preferences = checkNotNull(preferences);

    }

    @Override
    public void bindUI(UI ui) {
        checkMainThread();
        // Fallback data must be set first, because updateUi below receives it whenever no fetched
        // data has arrived.
        checkNotNull(fallbackPartnerData);
        this.ui = ui;
        partnerName = this.ui.getPartnerName();
        this.ui.updateUi(getPartnerData());

        // Cleared after the call, because initMyExhibit does not touch the flag when a UI is
        // bound.
        if (initMyExhibitsOnBind) {
            initMyExhibit();
            initMyExhibitsOnBind = false;
        }
    }

    @Override
    public void unbindUI() {
        ui = null;
        initMyExhibitsOnBind = false;
    }

    public void setFallbackPartnerData(PartnerOverviewData fallbackPartnerData) {
        checkNotNull(fallbackPartnerData);
        this.fallbackPartnerData = fallbackPartnerData;
    }

    /**
     * Returns the best info we have about the active partner: {@link #partnerOverviewData} if
     * available, otherwise {@link #fallbackPartnerData}.
     */
    private PartnerOverviewData getPartnerData() {
        return partnerOverviewData == null ? fallbackPartnerData : partnerOverviewData;
    }

    private void setCallbackForPartnerData(ListenableFuture<PartnerOverviewData> partnerOverviewDataFuture) {
        // A null future is ignored and the current data stays in place; otherwise the callback
        // runs on mainExecutor.
        if (partnerOverviewDataFuture != null) {
            Futures.addCallback(
                    partnerOverviewDataFuture,
                    new FutureCallback<PartnerOverviewData>() {
                        @Override
                        public void onFailure(Throwable t) {
                            checkMainThread();
                            Log.e(TAG, "Failure loading partner data.", t);
                        }

                        @Override
                        public void onSuccess(PartnerOverviewData result) {
                            checkMainThread();
                            // Results that arrive while unbound are dropped, not stored, so the
                            // next bind shows the older data. A null result shows the fallback but
                            // keeps any earlier fetched data in partnerOverviewData.
                            if (ui != null) {
                                if (result == null) {
                                    ui.updateUi(fallbackPartnerData);
                                } else {
                                    partnerOverviewData = result;
                                    ui.updateUi(result);
                                }
                            }
                        }
                    },
                    mainExecutor);
        }
    }

    /**
     * Fetches partner data and shows it in the UI once it arrives.
     */
    public void fetchPartnerData() {
        setCallbackForPartnerData(backgroundService.refreshPartnerOverviewData());
    }

    /**
     * This and the action methods below call the UI directly, so a UI must be bound.
     */
    public void sharePartnerAppLink(String appName, String packageName) {
        ui.startSharePartnerLinkDialog(
                appName, CulturalShareUrlBuilder.getApplicationShareUrl(packageName));
    }

    public void redirectToWebPage(String url) {
        ui.launchBrowser(url);
    }

    public void callPartner() {
        // Dials only when the current partner data has a non-empty phone number; otherwise nothing
        // happens.
        if (!Strings.isNullOrEmpty(getPartnerData().phoneNumber)) {
            ui.startDialer(getPartnerData().phoneNumber);
        }
    }

    public void showDirectionsToPartner() {
        ui.showDirections(getAddressForMaps());
    }

    public void showPartnerOnMap() {
        ui.showMap(getAddressForMaps());
    }

    /**
     * Returns the partner name followed by its plain-text address on a single line.
     */
    private String getAddressForMaps() {
        // Html.fromHtml strips the markup and turns line breaks into newlines, which then become
        // separators. For example, name "Museum" and address "1 Main St<br>Springfield" give
        // "Museum, 1 Main St, Springfield".
        String address =
                Html.fromHtml(
                        getPartnerData().address).toString().replace("\n", ADDRESS_SEPARATOR);
        return partnerName + ADDRESS_SEPARATOR + address;
    }

    public void showMyExhibits(boolean isMyExhibits) {
        // The flag is set before the reload starts, so the controller's later page loads and
        // exhibit launches read the new choice.
        myExhibitShowing = isMyExhibits;
        exhibitListController.showMyExhibits(isMyExhibits);
    }

    public void startCardboardExhibitList(String initialExhibitLowResUrl) {
        ui.startCardboardExhibitList(initialExhibitLowResUrl);
    }

    /**
     * Initializes my exhibit controls.
     *
     * <p>If {@link #ui} is not bound yet, the controls are initialized when it is bound.
     */
    public void initMyExhibit() {
        if (ui == null) {
            initMyExhibitsOnBind = true;
        } else {
            // Switch back to all exhibits when my exhibits are disabled.
            if (!preferences.getMyExhibitsEnabled() && myExhibitShowing) {
                showMyExhibits(false);
            }
            ui.showMyExhibitSpinner(preferences.getMyExhibitsEnabled(), myExhibitShowing);
        }
    }

    public void showLoadingSpinner() {
        if (ui != null) {
            ui.showLoadingSpinner(true);
        }
    }

    public void hideLoadingSpinner() {
        if (ui != null) {
            ui.showLoadingSpinner(false);
        }
    }

    public boolean isMyExhibitsShowing() {
        return myExhibitShowing;
    }

    public void refreshExhibitList() {
        // Requires the exhibit controller to have a bound UI; no new request starts while one is
        // pending.
        exhibitListController.loadListDataWithUi();
    }

    /**
     * Restores the previous state.
     */
    public void restoreState(@Nullable Bundle savedInstanceState) {
        // Missing state, or a missing nested bundle, leaves the current flag unchanged.
        if (savedInstanceState != null
                && savedInstanceState.getBundle(getClass().getName()) != null) {
            myExhibitShowing =
                    savedInstanceState.getBundle(getClass().getName()).getBoolean(SHOW_MY_EXHIBIT_KEY);
        }
    }

    /**
     * Saves the current state into a bundle.
     */
    public void saveState(Bundle outState) {
        Bundle state = new Bundle();
        state.putBoolean(SHOW_MY_EXHIBIT_KEY, myExhibitShowing);
        // Nested under the class name so that the key stays separate from other entries in
        // outState.
        outState.putBundle(getClass().getName(), state);
    }

    public static interface UI extends Controller.UI<PartnerOverviewManager> {

        void startSharePartnerLinkDialog(String appName, String appUrl);

        void launchBrowser(String url);

        void startDialer(String phoneNumber);

        void showDirections(String addressForMaps);

        void showMap(String addressForMaps);

        void updateUi(PartnerOverviewData partnerData);

        void showLoadingSpinner(boolean show);

        void showMyExhibitSpinner(boolean myExhibitsEnabled, boolean isMyExhibitSelected);

        void showLoadingError(int errorTextResId);

        boolean isDestinationApp();

        void startCardboardExhibitList(String initialExhibitLowResUrl);

        String getPartnerName();
    }
}
