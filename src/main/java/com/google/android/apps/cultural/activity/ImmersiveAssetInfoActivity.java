/*
 * Shows one asset in the same widget used by immersive exhibits, with its metadata below it and a
 * share action in the action bar. The caller builds the launching intent with createIntent, and
 * onCreate reads the parcelled column data and position back from it. For microscope zoom assets,
 * onCreate swaps in a copy that covers the full image. It also binds a background service proxy
 * and builds an AssetWidgetManager over the data. The widget is attached and analytics start are
 * reported in onStart, and both are undone in onStop, while the service binding lasts until
 * onDestroy.
 */
package com.google.android.apps.cultural.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.AssetDataGetter;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.ResourceKey;
import com.google.android.apps.cultural.content.ShareData;
import com.google.android.apps.cultural.content.VideoAssetData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.ui.AssetWidget;
import com.google.android.apps.cultural.ui.MetadataWidget;
import com.google.android.apps.cultural.ui.MicroscopeImageView;
import com.google.android.apps.cultural.ui.controller.AssetWidgetManager;
import com.google.android.apps.cultural.util.DisplayUtil;
import com.google.android.apps.cultural.util.IntentHandler;

/**
 * An Activity that shows the same asset widget as the one in an immersive
 * exhibit, together with the asset metadata. The action bar offers a share
 * action.
 */
public class ImmersiveAssetInfoActivity extends FragmentActivity {
  private static final String TAG = "ci.ImmersiveAssetInfoActivity";
  /**
   * Extra keys written by createIntent and read back in onCreate; the two must stay in step.
   */
  private static final String ASSET_ITEM_KEY = "asset_item_key";
  private static final String POSITION_KEY = "position_key";
  private AssetWidget assetWidget;
  private MetadataWidget metadataWidget;
  private AssetColumnData assetData;
  private int columnPosition;
  private AssetWidgetManager assetController;
  private BackgroundServiceProxy backgroundServiceProxy;
  private IntentHandler intentHandler;

  /** Clients call this to create an intent for this activity. */
  public static Intent createIntent(Context context, AssetColumnData assetData, int position) {
    Intent detailsIntent = new Intent(context, ImmersiveAssetInfoActivity.class);
    detailsIntent.putExtra(ASSET_ITEM_KEY, assetData);
    detailsIntent.putExtra(POSITION_KEY, position);
    return detailsIntent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.immersive_more_info_content);
    // Orientation is set from resources before any views are looked up.
    DisplayUtil.setOrientationFromResources(this);
    assetWidget = (AssetWidget) findViewById(R.id.asset_widget);

    ((MicroscopeImageView) findViewById(R.id.microscope)).setHandleTouchEvents(false);

    // The action bar icon is replaced by a transparent drawable, so no visible icon is drawn.
    ActionBar actionBar = getActionBar();
    actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
    CulturalApplication application = CulturalApplication.get(this);
    backgroundServiceProxy = new BackgroundServiceProxy(application);
    // Paired with the unbind in onDestroy, so the binding spans the whole activity lifetime, not
    // just the visible part.
    backgroundServiceProxy.bind(this);
    
    assetData = createZoomedOutAssetData(getIntent());
    // Falls back to column 0 when the intent carries no position.
    columnPosition = getIntent().getIntExtra(POSITION_KEY, 0);
    // Built once here but attached to the widget only in onStart, so it is detached again on every
    // stop.
    assetController = new AssetWidgetManager(assetData, application.getMainExecutor_2(),
        backgroundServiceProxy);
    metadataWidget = (MetadataWidget) findViewById(R.id.metadata_widget);
    metadataWidget.updateCellMetadata(assetData);
    intentHandler = new IntentHandler(this);
  }

  /**
   * Returns the value stored by whichever handler matches the asset type. Video and pano assets
   * come back as the same column data from the intent. A microscope zoom asset is rebuilt with
   * every column field copied, except that its asset data is replaced by a full-image variant.
   */
  private static AssetColumnData createZoomedOutAssetData(final Intent intent) {
    final AssetColumnData columnData = intent.getParcelableExtra(ASSET_ITEM_KEY);
    AssetDataGetter<AssetColumnData> zoomOutGetter = new AssetDataGetter<AssetColumnData>() {
      @Override
      public boolean handleVideo(VideoAssetData videoAssetData) {
        setValue(columnData);
        return true;
      }

      @Override
      public boolean handlePano(PanoAssetData panoData) {
        setValue(columnData);
        return true;
      }

      @Override
      public boolean handleMicroscopeZoom(MicroscopeZoomAssetData microscopeZoomData) {
        setValue(new AssetColumnData(
            columnData.getMetadataData(),
            microscopeZoomData.createMicroscopeZoomAssetDataForFullImage(),
            columnData.getCaptionHtml(),
            columnData.getAudioList(),
            columnData.getCaptionTts(),
            columnData.getYoutubeVideoData(), 
            columnData.isImmersive()));
        return true;
      }
    };
    return zoomOutGetter.get(columnData.getAssetData());
  }

  @Override
  public void onStart() {
    super.onStart();
    // Tracking uses the exhibit and asset ids from the (possibly zoomed-out) asset data plus the
    // column position, and onStop reports the same values.
    ResourceKey resourceKey = assetData.getAssetData().getResourceKey();
    CulturalEasyTracker.getInstance().activityStart(this, resourceKey.getExhibitId(),
        resourceKey.getAssetId(), columnPosition, backgroundServiceProxy);
    // The UI must be bound before notifyVisible, so the manager has a widget to draw into.
    assetController.bindUI(assetWidget);
    assetController.notifyVisible();
  }

  @Override
  protected void onStop() {
    ResourceKey resourceKey = assetData.getAssetData().getResourceKey();
    CulturalEasyTracker.getInstance().activityStop(this, resourceKey.getExhibitId(),
        resourceKey.getAssetId(), columnPosition, backgroundServiceProxy);
    // Unbinding happens before super.onStop, mirroring onStart where binding happens after
    // super.onStart.
    assetController.unbindUI();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    backgroundServiceProxy.unbind(this);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case android.R.id.home:
        // app icon in action bar clicked; go back
        onBackPressed();
        handled = true;
        break;
      default:
        Log.i(TAG, "Action bar icon clicked");
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Sharing availability is checked three times: it picks the icon, the title and whether a
    // click listener is attached. When sharing is not possible, the item is still shown with the
    // disabled icon and title but has no listener.
    final ShareData shareData = assetData.getShareData();
    int icon = shareData.isSharingPossible() ? R.drawable.ic_share_actionbar :
        R.drawable.ic_share_actionbar_disabled;
    MenuItem shareMenuItem = menu.add(
        shareData.isSharingPossible() ? R.string.menu_share : R.string.menu_share_disabled)
        .setIcon(icon);
    if (shareData.isSharingPossible()) {
      shareMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          shareAsset(shareData);
          return true;
        }
      });
    }
    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return true;
  }

  private void shareAsset(ShareData shareData) {
    // Sharing is delegated to the IntentHandler built in onCreate.
    intentHandler.fireShare(this, shareData);
  }

}
