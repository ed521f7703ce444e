/*
 * Shows an exhibit's cover, title and description from an ExhibitListItemData carried in the
 * launching intent, and lets the user start or share that exhibit. createIntent packs the item and
 * two flags into extras, and onCreate reads them back. onCreate also binds a
 * BackgroundServiceProxy, which loads the cover bitmap and stays bound until onDestroy. onStart
 * and onStop report the exhibit id to the tracker as a matched pair. Starting the exhibit opens
 * either the cardboard or the regular exhibit activity, then finishes this one so Back does not
 * return here.
 */
package com.google.android.apps.cultural.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalApplication;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.ExhibitListItemData;
import com.google.android.apps.cultural.content.ShareData;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.ui.FutureImageView;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.android.apps.cultural.util.DisplayUtil;
import com.google.android.apps.cultural.util.IntentHandler;
import com.google.android.apps.cultural.util.Views;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Displays information about the exhibit.
 * Also provides ability to share the exhibit.
 */
public class ExhibitInfoActivity extends Activity {
    private static final String TAG = "ci.ExhibitInfoActivity";
    /**
     * Intent extra keys: createIntent writes them, and onCreate and startExhibit read them back,
     * so the keys on both sides must stay the same.
     */
    private static final String EXHIBIT_LIST_ITEM_KEY = "exhibit_list_item_key";
    private static final String MY_EXHIBIT_KEY = "my_exhibit_key";
    private static final String CARDBOARD_ENABLED_KEY = "cardboard_enabled_key";
    /**
     * Set in onCreate, then used by onStart, onStop, the options menu and the click handlers,
     * which all run after onCreate.
     */
    private ExhibitListItemData itemData;
    private BackgroundServiceProxy backgroundServiceProxy;
    private IntentHandler intentHandler;
    private AndroidPreferences androidPreferences;

    /**
     * The item travels as a parcelable extra. isMyExhibit later becomes the addToMyExhibits
     * argument when the exhibit starts.
     */
    public static Intent createIntent(
            Context context,
            ExhibitListItemData itemData,
            boolean isMyExhibit,
            boolean isCardboardEnabled) {
        final Intent intent = new Intent(context, ExhibitInfoActivity.class);
        intent.putExtra(EXHIBIT_LIST_ITEM_KEY, itemData);
        intent.putExtra(MY_EXHIBIT_KEY, isMyExhibit);
        intent.putExtra(CARDBOARD_ENABLED_KEY, isCardboardEnabled);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceCard) {
        super.onCreate(savedInstanceCard);
        setContentView(R.layout.exhibit_info);
        DisplayUtil.setOrientationFromResources(this);
        ActionBar actionBar = getActionBar();
        // A transparent drawable replaces the action bar icon, so no icon is visible.
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        CulturalApplication app = CulturalApplication.get(this);
        backgroundServiceProxy = new BackgroundServiceProxy(app);
        // The proxy is bound before the cover request below and is unbound in onDestroy.
        backgroundServiceProxy.bind(this);
        androidPreferences = AndroidPreferences.get(this);
        // This extra must be present because the code below dereferences it directly; createIntent
        // always supplies it.
        itemData = getIntent().getParcelableExtra(EXHIBIT_LIST_ITEM_KEY);

        // The bitmap arrives later as a future, and FutureImageView takes the future rather than a
        // finished bitmap.
        ListenableFuture<Bitmap> futureCoverBitmap = backgroundServiceProxy.getExhibitCoverBitmap(
                CulturalBitmapFactory.INSTANCE, itemData.getExhibitId());

        FutureImageView coverImage = (FutureImageView) findViewById(R.id.exhibit_cover);
        coverImage.setBitmap(futureCoverBitmap);
        TextView exhibitTitle = (TextView) findViewById(R.id.exhibit_title);
        // Html.fromHtml followed by toString strips the markup, so the view gets plain text.
        String exhibitTitleText =
                Html.fromHtml(itemData.getExhibitTitleHtml()).toString();
        Views.setTextAndVisibility(exhibitTitle, exhibitTitleText);
        TextView exhibitDescription = (TextView) findViewById(R.id.exhibit_description);
        String exhibitDescriptionText =
                Html.fromHtml(itemData.getExhibitDescriptionHtml()).toString();
        Views.setTextAndVisibility(exhibitDescription, exhibitDescriptionText);
        TextView primaryButton = (TextView) findViewById(R.id.exhibit_start);
        // A missing extra counts as enabled. For example, a cardboard exhibit launched without
        // this extra still gets the cardboard layout.
        boolean isCardboardEnabled = getIntent().getBooleanExtra(CARDBOARD_ENABLED_KEY, true);
        if (itemData.isCardboardExhibit() && isCardboardEnabled) {
            findViewById(R.id.cardboard_get_viewer_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new IntentHandler(ExhibitInfoActivity.this)
                            .fireBrowser(Uri.parse(androidPreferences.getCardboardInfoUrl()));
                }
            });
            findViewById(R.id.cardboard_layout).setVisibility(View.VISIBLE);
        } else {
            // This is the non-cardboard case: all compound drawables are cleared from the start
            // button.
            primaryButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        View mainButton = findViewById(R.id.exhibit_start_layout);
        // Declared final so the anonymous click listener below can capture it.
        final boolean isMyExhibit = getIntent().getBooleanExtra(MY_EXHIBIT_KEY, false);

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExhibit(itemData, isMyExhibit);
            }
        });
        // Used only by shareExhibit, which is reached from the share menu item.
        intentHandler = new IntentHandler(this);
    }

    @Override
    protected void onDestroy() {
        // Unbinding here matches the bind in onCreate.
        backgroundServiceProxy.unbind(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The same exhibit id is passed to activityStop in onStop, so every start has a matching
        // stop.
        CulturalEasyTracker.getInstance().activityStart(this, itemData.getExhibitId(), null, null,
                backgroundServiceProxy);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CulturalEasyTracker.getInstance().activityStop(this, itemData.getExhibitId(), null, null,
                backgroundServiceProxy);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returning true marks the home/up press as handled, and the activity then behaves
                // as if Back was pressed.
                returnValue = true;
                onBackPressed();
                break;
            default:
                Log.i(TAG, "Action bar icon clicked");
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ShareData shareData = itemData.getShareData();
        // Add share button if sharing is possible
        MenuItem item = null;
        // When sharing is not possible, the added item gets a disabled icon and no click listener,
        // so it only shows that sharing is unavailable.
        if (shareData.isSharingPossible()) {
            // Add share button
            item = menu.add(R.string.menu_share).setIcon(R.drawable.ic_share_actionbar);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    shareExhibit(shareData);
                    return true;
                }
            });
        } else {
            item = menu.add(R.string.menu_share_disabled).setIcon(R.drawable.ic_share_actionbar_disabled);
        }
        // Both branches use the same setting, so the item appears in the action bar when there is
        // room.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true; // show the menu
    }

    private void shareExhibit(ShareData data) {
        // The share is logged against this exhibit's id before IntentHandler launches the share
        // intent.
        CulturalEasyTracker.getInstance().logEvent(30,
                itemData.getExhibitId());
        intentHandler.fireShare(this, data);
    }

    private void startExhibit(ExhibitListItemData data, boolean addToMyExhibits) {
        CulturalEasyTracker.getInstance()
                .startExhibit(data.getExhibitId(), data.getExhibitTitleHtml());
        // The exhibit's own cardboard flag and the cardboard-enabled extra together pick the
        // target activity, matching the layout chosen in onCreate.
        Intent intent = data.isCardboardExhibit()
                && getIntent().getBooleanExtra(CARDBOARD_ENABLED_KEY, true) ?
            CardboardExhibitActivity.createIntent(this, data.getExhibitId(), data.getExhibitHash(),
                addToMyExhibits, null, false) :
            ExhibitActivity.createIntent(this, data.getExhibitId(), data.getExhibitHash(),
                addToMyExhibits, null);
        startActivity(intent);
        // Finishing here removes the info screen, so leaving the exhibit does not land back on it.
        finish();
    }
}
