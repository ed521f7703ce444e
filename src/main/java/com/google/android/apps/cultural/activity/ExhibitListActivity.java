/*
 * Runs the exhibit list screen: a ListView with a partner overview header, exhibit rows from
 * ExhibitListAdapter, and a footer holding an offline retry view and a loading-more indicator.
 * onCreate first sends the user to the force-update screen if the stored obsolete version check
 * fails. Otherwise it creates a new ExhibitListController or restores one from the saved Bundle,
 * gives it the service proxy, main executor, account and preferences, and binds this activity as
 * its UI. The controller then calls back through the UI methods to refresh rows, toggle footer
 * views and open exhibit screens. The AccountUpdateHelper listener and the options menu share the
 * registeringAccount flag. onStop swaps in an empty adapter and onStart attaches a new
 * ExhibitListAdapter, restoring the scroll position captured in between.
 */
package com.google.android.apps.cultural.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.controller.AccountUpdateHelper;
import com.google.android.apps.cultural.activity.controller.ExhibitListController;
import com.google.android.apps.cultural.activity.controller.PartnerOverviewManager;
import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalAccount;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.common.CulturalFunctionality;
import com.google.android.apps.cultural.common.CulturalInfoUtils;
import com.google.android.apps.cultural.concurrent.HandlerExecutor;
import com.google.android.apps.cultural.content.ExhibitListData;
import com.google.android.apps.cultural.content.ExhibitListItemData;
import com.google.android.apps.cultural.content.PartnerOverviewData;
import com.google.android.apps.cultural.network.ObsoleteAppVersionException;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.settings.AboutActivity;
import com.google.android.apps.cultural.settings.SettingsActivity;
import com.google.android.apps.cultural.ui.DelegateToListenerOnItemClickListener;
import com.google.android.apps.cultural.ui.ErrorDialogFragment;
import com.google.android.apps.cultural.ui.ExhibitListAdapter;
import com.google.android.apps.cultural.ui.PartnerOverviewWidget;
import com.google.android.apps.cultural.util.DisplayUtil;
import com.google.android.apps.cultural.util.ExtraPreconditions;
import com.google.android.apps.cultural.util.GcmRegistrationManager;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public class ExhibitListActivity extends Activity implements
    ExhibitListController.UI {
  private static final boolean DEBUG = false;
  private static final String TAG = "ci.ExhibitListActivity";
  public static final String EXHIBIT_LIST_PARCEL_KEY = "exhibit_list";
  private static final String EXHIBIT_LIST_CONTROLLER_PARCEL_KEY =
      "exhibit_list_controller";
  /**
   * Stores whether the controller was still in its initial load when state was saved; onCreate
   * reads it to decide whether to call loadListData again.
   */
  private static final String EXHIBIT_LIST_CONTROLLER_IS_INITIAL_LOADING =
      "exhibit_list_is_loading";

  // Used to save where the user has scrolled to
  private static final String EXHIBIT_LIST_POSITION_WHEN_STOPPED =
      "exhibit-list-pos";

  private ExhibitListController exhibitListController;
  private BackgroundServiceProxy backgroundServiceProxy;
  private AndroidPreferences androidPreferences;
  private AccountUpdateHelper accountUpdateHelper;
  private CulturalAccount culturalAccount;
  private PartnerOverviewWidget partnerOverviewWidget;

  private ListView tourCollectionView;
  private View appIsOfflineView;
  private View loadingMoreView;
  /**
   * Created only in onCreate when loadListData is called, so after a restore that needs no reload
   * it stays null and onStart and onStop skip registering it.
   */
  private AuthTokenChangeReceiver authTokenChangeReceiver;
  /**
   * First visible list position, captured in onStop, saved in onSaveInstanceState and read back in
   * onCreate with a default of 0.
   */
  private int exhibitListPositionWhenStopped;
  /**
   * True while the AccountUpdateHelper is registering an account. The menu disables the account
   * item during that time, and the listener callbacks check the flag with Preconditions, so a
   * callback arriving in the wrong state throws IllegalStateException.
   */
  private boolean registeringAccount = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    CulturalApplication application = CulturalApplication.get(this);
    androidPreferences = application.getAndroidPreferences();
    // The obsolete version check needs to happen before all the other items
    // are init'd
    if (ForceUpdateActivity.check(this)) {
      // check has already started ForceUpdateActivity; returning here leaves every other field
      // null, which is why onDestroy null-checks the controller, widget and proxy.
      finish();
      return;
    }

    setContentView(R.layout.partner_tour_list);
    DisplayUtil.setOrientationFromResources(this);
    getActionBar().setHomeButtonEnabled(true);
    getActionBar().setIcon(new ColorDrawable(
        getResources().getColor(android.R.color.transparent)));
    culturalAccount = application.getAccount();

    boolean needsToCallLoadListData;
    // A fresh launch with no saved state always gets a new controller and must load its data.
    if (savedInstanceState == null) {
      exhibitListController = new ExhibitListController();
      needsToCallLoadListData = true;
    } else {
      // Restores the controller that onSaveInstanceState parceled as a copy.
      exhibitListController =
          savedInstanceState.getParcelable(EXHIBIT_LIST_CONTROLLER_PARCEL_KEY);
      // We know if data is already loaded if the Controller was still loading
      // at the time of the last state save.
      needsToCallLoadListData = savedInstanceState.getBoolean(
          EXHIBIT_LIST_CONTROLLER_IS_INITIAL_LOADING);

      exhibitListPositionWhenStopped =
          savedInstanceState.getInt(EXHIBIT_LIST_POSITION_WHEN_STOPPED, 0);
    }

    // The proxy is bound before the controller and the AccountUpdateHelper receive it.
    backgroundServiceProxy = new BackgroundServiceProxy(application);
    backgroundServiceProxy.bind(this);

    // Registering with the activity starter lets it claim results first in onActivityResult.
    application.getActivityStarter().register(this);

    exhibitListController.setBackgroundServiceProxy(backgroundServiceProxy);
    exhibitListController.setMainExecutor(application.getMainExecutor_2());
    exhibitListController.setAccount(application.getAccount());
    exhibitListController.setPreferences(application.getAndroidPreferences());
    // savedInstanceState is null on a fresh launch and is passed through unchanged.
    exhibitListController.getPartnerOverviewManager().restoreState(
        savedInstanceState);

    accountUpdateHelper = new AccountUpdateHelper(
        culturalAccount, backgroundServiceProxy, application.getMainExecutor_2(), application.getAndroidPreferences());
    accountUpdateHelper.restoreState(savedInstanceState);
    accountUpdateHelper.setListener(new AccountUpdateHelper.Listener() {
      @Override
      public void onAutenticationException(Intent intent) {
        Preconditions.checkState(registeringAccount);
        // Request code 1005 comes back in onActivityResult, which passes whether the result was
        // RESULT_OK to updateAccountAuthenticationFlow.
        startActivityForResult(intent, 1005);
      }

      @Override
      public void showLogInError() {
        Preconditions.checkState(registeringAccount);
        Toast.makeText(ExhibitListActivity.this, R.string.account_registration_error,
            Toast.LENGTH_SHORT).show();
        // Clears the registering flag so the account menu item is enabled again.
        updateAccountSelection(false);
      }

      @Override
      public void onAccountUpdated() {
        updateAccountSelection(false);
      }

      @Override
      public void onAccountRegistering() {
        // Registration must not already be in progress; updateAccountSelection(true) then sets the
        // flag and refreshes the menu.
        Preconditions.checkState(!registeringAccount);
        updateAccountSelection(true);
      }
    });

    // The list, adapter and footer views are built before the controller is bound, so UI methods
    // such as notifyDataSetChanged and showLoadingMore have their views.
    setupExhibitList();
    exhibitListController.bindUI(this);
    if (needsToCallLoadListData) {
      authTokenChangeReceiver = new AuthTokenChangeReceiver(this);
      // loadListData may return null, and the obsolete-version callback is only attached when it
      // returns a future.
      ListenableFuture<ExhibitListData> futureCheckVersion =
          exhibitListController.loadListData();
      // If loadListData returns a future, check for an obsolete version.
      if (futureCheckVersion != null) {
        HandlerExecutor handler = application.getMainExecutor_2();
        setObsoleteVersionCheckCallback(handler, futureCheckVersion);
      }
    } else {
      // We didn't continue loading, but we still need to notify of changes
      // for lifecycle methods like auto-rotation.
      notifyDataSetChanged();
    }

    if (needsToCallLoadListData) {
      // The loading UI is started only when a load was actually started above.
      exhibitListController.updateUiToLoadingStarted();
    }
    // Passing true also requests GCM registration when Play Services checks out; onResume passes
    // false and only checks.
    checkGooglePlayServices(true);
  }

  /**
   * Attaches a callback that runs on the given main executor. Success and every failure other than
   * ObsoleteAppVersionException are ignored here; an obsolete version hides the spinner and leaves
   * through notifyAppVersionObsolete.
   */
  private void setObsoleteVersionCheckCallback(HandlerExecutor exector,
      ListenableFuture<ExhibitListData> versionCheck) {
    // If the app version is obsolete the server will return an error code.
    Futures.addCallback(versionCheck, new FutureCallback<ExhibitListData>() {
      @Override
      public void onSuccess(ExhibitListData data) {
      }

      @Override
      public void onFailure(Throwable t) {
        if (t instanceof ObsoleteAppVersionException) {
          Log.w(TAG, "Server notifies app version is obsolete");
          ExtraPreconditions.checkMainThread();
          CulturalEasyTracker.getInstance().logEvent(49);
          // The spinner is hidden before notifyAppVersionObsolete starts ForceUpdateActivity and
          // finishes this one.
          exhibitListController.getPartnerOverviewManager()
              .hideLoadingSpinner();
          notifyAppVersionObsolete();
        }
      }
    }, exector);
  }

  private void setGcmRegistrationFutureCallback(
      ListenableFuture<GcmRegistrationManager.GcmRegistration> registration) {
    // On failure, retryGcmRegistrationLater schedules a new attempt that attaches this same
    // callback again, so each failure schedules another retry.
    Futures.addCallback(registration, new FutureCallback<GcmRegistrationManager.GcmRegistration>() {
      @Override
      public void onSuccess(GcmRegistrationManager.GcmRegistration registration) {
        Log.i(TAG, "GCM registration ok: " + registration);
      }
      @Override
      public void onFailure(Throwable t) {
        Log.e(TAG, "GCM registration failed", t);
        retryGcmRegistrationLater();
      }
    });
  }

  /**
   * invalidateOptionsMenu makes onPrepareOptionsMenu rerun with the new flag. The null check
   * covers calls after onDestroy has cleared the controller.
   */
  public void updateAccountSelection(boolean registering) {
    registeringAccount = registering;
    invalidateOptionsMenu();
    if (exhibitListController != null) {
      exhibitListController.getPartnerOverviewManager().initMyExhibit();
    }
  }

  /**
   * The dialog lists the account names and appends a sign-out row when an account is set.
   */
  public void showAccountSelection(final CulturalAccount account) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    List<String> accounts = account.getAccounts();
    if (account.hasAccount()) {
      accounts.add(getResources().getString(R.string.setting_sign_out));
    }

    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
        R.layout.account_item, accounts);

    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The sign-out row follows the accounts, so with two accounts listed, row 2 logs out and
        // rows 0 and 1 select that account by name.
        if (which == account.getAccounts().size()) {
          accountUpdateHelper.logOutUser();
        } else {
          final String strName = account.getAccounts().get(which);
          accountUpdateHelper.accountSelected(strName);
        }
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  private void setupExhibitList() {
    LayoutInflater inflater =
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A bare tel: dial intent is built only to ask whether the device can handle dialing; the
    // widget receives the answer.
    String telUriString = "tel:";
    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
    dialIntent.setData(Uri.parse(telUriString));
    boolean canDialPhoneCalls = CulturalInfoUtils.canDialPhoneCalls(this, dialIntent);

    tourCollectionView = (ListView) findViewById(R.id.tours);

    partnerOverviewWidget = new PartnerOverviewWidget(this);
    partnerOverviewWidget.setParentListView(tourCollectionView);

    partnerOverviewWidget.setCanDialPhoneCalls(canDialPhoneCalls);
    PartnerOverviewManager partnerOverviewManager = exhibitListController
            .getPartnerOverviewManager();
    partnerOverviewManager.setFallbackPartnerData(createFallbackPartnerData());
    partnerOverviewWidget.setManager(partnerOverviewManager);
    // Adding header and footer views makes the ListView wrap its adapter in a
    // HeaderViewListAdapter, which notifyDataSetChanged casts to.
    tourCollectionView.addHeaderView(partnerOverviewWidget);
    tourCollectionView.setAdapter(new ExhibitListAdapter(this,
        exhibitListController, androidPreferences));

    View footerViews = inflater.inflate(R.layout.partner_tour_list_footer,
        tourCollectionView, false);
    appIsOfflineView = footerViews.findViewById(R.id.app_is_offline);
    appIsOfflineView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the offline footer retries the load through the controller's UI-aware path.
        exhibitListController.loadListDataWithUi();
      }
    });
    loadingMoreView = footerViews.findViewById(R.id.loading_more_progress_bar);

    tourCollectionView.addFooterView(footerViews);
    // The scroll listener triggers paging when the end of the list comes into view.
    tourCollectionView.setOnScrollListener(new OnScrollListener());

    tourCollectionView.setOnItemClickListener(new DelegateToListenerOnItemClickListener());
  }

  /**
   * @return a {@link PartnerOverviewData} with the fallback data for the partner
   * overview header.
   */
  private PartnerOverviewData createFallbackPartnerData() {
    Resources res = getResources();
    // Used by the overview manager when no partner data is available; all values come from string
    // resources.
    return new PartnerOverviewData(
        res.getString(R.string.partner_address),
        res.getString(R.string.partner_phone_number),
        res.getString(R.string.partner_opening_hours), "",
        res.getString(R.string.partner_share_base_url));
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Only checks Play Services on resume; no registration request is sent from here.
    checkGooglePlayServices(false);
  }

  /**
   * Waits the retry interval from preferences, then requests registration again and reattaches the
   * callback that can schedule the next retry.
   */
  private void retryGcmRegistrationLater() {
    AndroidPreferences prefs = AndroidPreferences.get(this);
    final CulturalApplication application = CulturalApplication.get(this);
    application.getMainExecutor_2().executeDelayed(new Runnable() {
      @Override
      public void run() {
        ListenableFuture<GcmRegistrationManager.GcmRegistration> registration =
          application.getGcmRegistrationManager().checkAndObtainRegistration();
        setGcmRegistrationFutureCallback(registration);
      }}, prefs.getGcmRegistrationRetryIntervalMillis());
  }

  private void checkGooglePlayServices(boolean sendRegistrationRequestIfOk) {
    // Play Services and GCM are only checked when offline Street View is enabled.
    if (!CulturalFunctionality.isOfflineStreetViewEnabled()) {
      return;
    }
    try {
      CulturalApplication application = CulturalApplication.get(this);
      GcmRegistrationManager registrationManager = application.getGcmRegistrationManager();
      if (registrationManager.checkPlayServices(this) && sendRegistrationRequestIfOk) {
        ListenableFuture<GcmRegistrationManager.GcmRegistration> registration =
            registrationManager.checkAndObtainRegistration();
        setGcmRegistrationFutureCallback(registration);
      }
    } catch (UnsupportedOperationException e) {
      // An UnsupportedOperationException from the check closes this screen.
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // If the activity starter consumes the result, the request codes below are not examined.
    if (CulturalApplication.get(this).getActivityStarter().processResult(requestCode, resultCode, data)) {
      return;
    }

    switch (requestCode) {
      case 1002:
        // Returned from the settings screen
        if (resultCode == 1) {
          // A settings result code of 1 triggers sending feedback built from the controller's
          // data.
          SettingsActivity.sendFeedback(this, exhibitListController.getFeedbackData());
        }
        break;
      case 1004:
        if (resultCode != RESULT_OK) {
          // Any result other than RESULT_OK for request 1004 closes this screen.
          finish();
        }
        break;
      case 1005:
        // Returned from the account authentication flow
        boolean success = resultCode == Activity.RESULT_OK;
        accountUpdateHelper.updateAccountAuthenticationFlow(success);
        break;
      case 1006:
        // Returned from the about screen
        invalidateOptionsMenu();
        break;
      default:
        break;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    CulturalEasyTracker.getInstance().activityStart(this, backgroundServiceProxy);
    // The receiver is registered only between onStart and onStop, matching the unregister call in
    // onStop.
    if (authTokenChangeReceiver != null) {
      registerReceiver(authTokenChangeReceiver,
          new IntentFilter("com.google.android.apps.cultural.AUTHENTICATION_REFRESH_ACTION"));
    }
    // onStop replaces the adapter with an empty one, so reconnect the list.
    tourCollectionView.setAdapter(
        new ExhibitListAdapter(this, exhibitListController, androidPreferences));
    // The count includes the header and footer rows. A saved position of 5 with a count of 4 is
    // skipped, leaving the list at the top.
    if (exhibitListPositionWhenStopped < tourCollectionView.getAdapter().getCount()) {
      tourCollectionView.setSelection(exhibitListPositionWhenStopped);
    }
  }

  @Override
  protected void onStop() {
    CulturalEasyTracker.getInstance().activityStop(this, backgroundServiceProxy);
    if (authTokenChangeReceiver != null) {
      unregisterReceiver(authTokenChangeReceiver);
    }
    // The position must be read before the adapter is swapped, because the placeholder adapter
    // would reset it.
    exhibitListPositionWhenStopped =
        tourCollectionView.getFirstVisiblePosition();

    // Detach the list from the exhibit adapter while not visible.
    tourCollectionView.setAdapter(new ArrayAdapter<Object>(
        this, R.layout.account_item));
    // Header and footer stay attached, so the ListView still wraps this placeholder in a
    // HeaderViewListAdapter and notifyDataSetChanged's casts keep working while stopped.
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Fields can be null here when onCreate finished early for a forced update.
    if (exhibitListController != null) {
      exhibitListController.unbindUI();
    }
    if (partnerOverviewWidget != null) {
      partnerOverviewWidget.clearManager();
    }
    if (backgroundServiceProxy != null) {
      backgroundServiceProxy.unbind(this);
    }

    // Clearing the controller makes updateAccountSelection skip its manager call after
    // destruction.
    exhibitListController = null;
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.partner_tour_menu, menu);
    // Calls onPrepareOptionsMenu right away so visibility and titles are correct when the menu is
    // first built.
    onPrepareOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    MenuItem item = menu.findItem(R.id.menu_settings);
    // Settings is shown only for a Google-registered account.
    item.setVisible(culturalAccount.hasGoogleRegisteredAccount());

    item = menu.findItem(R.id.menu_account);
    item.setVisible(
        CulturalApplication.get(this).getAndroidPreferences().isSignInEnabled());
    // The title prefers the registering notice, then the account name, then the sign-in label.
    item.setEnabled(!registeringAccount);
    if (registeringAccount) {
      item.setTitle(R.string.registering_account);
    } else if (culturalAccount.hasAccount()) {
      item.setTitle(culturalAccount.getAccountName());
    } else {
      item.setTitle(R.string.setting_sign_in);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean hasBeenHandled = true;
    int itemId = item.getItemId();
    if (R.id.menu_about == itemId) {
      Intent intent = new Intent(this, AboutActivity.class);
      // Request codes 1006 and 1002 are handled in onActivityResult.
      startActivityForResult(intent, 1006);
    } else if (R.id.menu_account == itemId) {
      showAccountSelection(culturalAccount);
    } else if (R.id.menu_settings == itemId) {
      Intent intent = new Intent(this, SettingsActivity.class);
      startActivityForResult(intent, 1002);
    } else {
      String itemTitle = String.valueOf(item.getTitle());
      Log.e(TAG, "Unexpected menu option. " + "Id=" + itemId + " title="+ itemTitle);
      // Unknown items return false so the framework can handle them.
      hasBeenHandled = false;
    }
    return hasBeenHandled;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The controller gets the back key first; if it consumes the key, the default back handling
      // does not run.
      if (exhibitListController.handleBackPressed()) {
        return true;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Save the {@code exhibitListController} with its list of data into the
   * saveInstanceState to keep the data across device rotations
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A copy is parceled, not the live controller, which stays bound to this activity.
    ExhibitListController copy = new ExhibitListController(exhibitListController);
    outState.putParcelable(EXHIBIT_LIST_CONTROLLER_PARCEL_KEY, copy);
    // Tells the next onCreate whether the initial load must be restarted.
    outState.putBoolean(EXHIBIT_LIST_CONTROLLER_IS_INITIAL_LOADING,
        exhibitListController.isInitialLoading());
    outState.putInt(EXHIBIT_LIST_POSITION_WHEN_STOPPED,
        exhibitListPositionWhenStopped);
    accountUpdateHelper.saveState(outState);
    exhibitListController.getPartnerOverviewManager().saveState(outState);
  }

  /**
   * Start the {@link ExhibitActivity}.
   */
  @Override
  public void startExhibitActivity(String exhibitId,
      String exhibitHash, String exhibitTitle, boolean myExhibit) {
    // Checked to run on the main thread before the exhibit start is tracked and the screen is
    // launched.
    ExtraPreconditions.checkMainThread();
    CulturalEasyTracker.getInstance().startExhibit(exhibitId, exhibitTitle);
    Intent intent = ExhibitActivity.createIntent(this, exhibitId,
        exhibitHash, myExhibit, null);
    startActivity(intent);
  }

  /** Start the {@link CardboardExhibitActivity}. */
  @Override
  public void startExhibitActivityCardboard(String exhibitId,
      String exhibitHash, String exhibitTitle, boolean myExhibit) {
    ExtraPreconditions.checkMainThread();
    CulturalEasyTracker.getInstance().startExhibit(exhibitId, exhibitTitle);
    Intent intent = CardboardExhibitActivity.createIntent(this,
        exhibitId, exhibitHash, myExhibit, null, false);
    startActivity(intent);
  }

  @Override
  public void startExhibitListActivityCardboard(String exhibitId, boolean myExhibit) {
    ExtraPreconditions.checkMainThread();
    Intent intent = CardboardExhibitListActivity.createIntent(
        this, exhibitId, myExhibit);
    startActivity(intent);
  }

  /**
   * Triggers the {@link ExhibitListAdapter} to notify any observer that the
   * list data has changed
   */
  @Override
  public void notifyDataSetChanged() {
    // The list adapter is always wrapped because of the header and footer, so the wrapped exhibit
    // adapter (or the placeholder while stopped) is unwrapped and notified.
    HeaderViewListAdapter headerWrapperAdapter =
      (HeaderViewListAdapter) tourCollectionView.getAdapter();
    BaseAdapter adapter = (BaseAdapter) headerWrapperAdapter.getWrappedAdapter();
    adapter.notifyDataSetChanged();
  }

  @Override
  public void notifyAppVersionObsolete() {
    // Stores the current version code as server-obsolete. With a version of 40 stored as 40, the
    // next ForceUpdateActivity.check finds 40 > 40 false and redirects again.
    CulturalApplication.get(this).getAndroidPreferences()
        .setObsoleteVersionCodeServer(CulturalInfoUtils.getVersionCode(this));
    Intent intent = ForceUpdateActivity.createIntent(this);
    startActivity(intent);
    finish();
  }

  @Override
  public void showOfflineHeader(boolean shouldShow) {
    appIsOfflineView.setVisibility(booleanToVisibility(shouldShow));
  }

  @Override
  public void showLoadingMore(boolean shouldShow) {
    loadingMoreView.setVisibility(booleanToVisibility(shouldShow));
  }

  private int booleanToVisibility(boolean visible) {
    // GONE also frees the footer view's space, unlike INVISIBLE.
    return visible ? View.VISIBLE : View.GONE;
  }

  @Override
  public void showDataErrorDialog() {
    ErrorDialogFragment.showErrorDialog(this, R.string.data_error_message);
  }

  @Override
  public void showExhibitInfo(ExhibitListItemData item, boolean isCardboardEnabled) {
    // The info screen is told whether the my-exhibits view is currently showing.
    startActivity(ExhibitInfoActivity.createIntent(this, item,
        exhibitListController.getPartnerOverviewManager().isMyExhibitsShowing(), isCardboardEnabled));
  }

  @Override
  public void displayLogInError() {
    Toast.makeText(this, R.string.setting_unable_to_set_account,
        Toast.LENGTH_SHORT).show();
  }

  /**
   * Reloads the exhibit list when the authentication token is refreshed.
   */
  static class AuthTokenChangeReceiver extends BroadcastReceiver {
    /**
     * The receiver reads the activity's controller directly and reuses its obsolete-version
     * callback.
     */
    private final ExhibitListActivity parent;

    public AuthTokenChangeReceiver(ExhibitListActivity parent) {
      this.parent = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i(TAG, "#onReceive com.google.android.apps.cultural.AUTHENTICATION_REFRESH_ACTION");
      // Reloads the list with the same obsolete-version handling as onCreate.
      ListenableFuture<ExhibitListData> futureCheckVersion =
        parent.exhibitListController.loadListData();
      if (futureCheckVersion != null) {
        CulturalApplication application = CulturalApplication.get(parent);
        HandlerExecutor handler = application.getMainExecutor_2();
        parent.setObsoleteVersionCheckCallback(handler, futureCheckVersion);
      }
    }
  }

  private class OnScrollListener implements AbsListView.OnScrollListener {
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
        int visibleItemCount, int totalItemCount) {

      // Don't try to load more data if the view hasn't been
      // set up yet as we might think we have scrolled to the end of the
      // list when really we are on the top of an empty one.
      if (visibleItemCount == 0) {
        return;
      }

      // Counts include the header and footer. With the first visible item 10, 5 visible and 15 in
      // total, 15 >= 15 asks the controller for more; this repeats on every scroll callback while
      // the end stays in view.
      boolean willExceedListBounds = firstVisibleItem + visibleItemCount >=
          totalItemCount;
      if (willExceedListBounds) {
        exhibitListController.loadMoreData();
      }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // do nothing
    }
  }
}
