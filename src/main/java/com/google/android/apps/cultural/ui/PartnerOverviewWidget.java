/*
 * Hosts the partner cover panel: shows the partner's address, phone number, opening hours and up
 * to three web links, plus the action buttons and the exhibit-list switch. Every click is
 * forwarded to a PartnerOverviewManager. The manager calls back through the UI interface, either
 * to fill the panel with updateUi or to launch intents through IntentHandler. setManager must run
 * before any listener fires, because each listener dereferences manager. setParentListView is
 * optional and only lets an expanded info section scroll into view. Expanding or collapsing the
 * "more information" section is animated locally and never touches the manager.
 */
package com.google.android.apps.cultural.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.CardboardExhibitListActivity;
import com.google.android.apps.cultural.activity.controller.PartnerOverviewManager;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.common.CulturalInfoUtils;
import com.google.android.apps.cultural.content.PartnerOverviewData;
import com.google.android.apps.cultural.util.IntentHandler;
import com.google.android.apps.cultural.util.Views;
import com.google.common.base.Strings;

/**
 * PartnerOverviewWidget displays the information regarding the {@code Partner} it also hosts the
 * exhibit list switch for users to navigate between My exhibits and all Exhibits. Information like
 * partner phone number, location, and contact info are displayed based on service response. Visual
 * components of this widget may become unavailable on different devices, for example if the device
 * do not come with phone module, partner call button will be disabled.
 */
public class PartnerOverviewWidget extends FrameLayout implements PartnerOverviewManager.UI {
  private static final boolean DEBUG = false;
  private static final String TAG = "ci.PartnerWidget";

  /**
   * Fixed number of link slots in the layout. linkViews and labelLinkViews are sized by it, and
   * updateUi walks exactly this many slots.
   */
  private static final int MAX_NUMBER_OF_LINKS = 3;
  /**
   * Spinner positions. These must match the item order of the spinner's adapter, because
   * onItemSelected and showMyExhibitSpinner both map positions through these two values.
   */
  private static final int PUBLIC_EXHIBIT_INDEX = 0;
  private static final int MY_EXHIBIT_INDEX = 1;

  /**
   * Expanded or collapsed state lives only in this view's visibility, which toggleMoreInformation
   * reads to decide the direction.
   */
  private View moreInfoSectionView;
  private final TextView moreInfoButtonLabel;

  private final View partnerAddressView;
  private final TextView partnerAddressLabelView;

  private final View partnerCallView;
  private final TextView partnerCallLabelView;
  private final TextView partnerOpeningTimeView;

  private final View loadingSpinner;
  private final Spinner myExhibitSpinner;
  private final View myExhibitRefreshView;

  private final View[] linkViews = new View[MAX_NUMBER_OF_LINKS];
  private final TextView[] labelLinkViews = new TextView[MAX_NUMBER_OF_LINKS];

  private View directionsButton;
  private View shareButton;
  private View moreInfoButton;

  /**
   * Set by setManager. It stays null until then, so no listener below may fire before that call.
   */
  private PartnerOverviewManager manager;
  /**
   * May stay null, in which case expanding the info section simply skips the scroll.
   */
  private ListView parentListView;
  private IntentHandler intentHandler;

  /**
   * This constructor will be called when creating this view programatically.
   */
  public PartnerOverviewWidget(Context context) {
    this(context, null);
  }

  public PartnerOverviewWidget(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PartnerOverviewWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Inflation must come first, because setupActionButtons and every findViewById below look up
    // children of the inflated layout.
    LayoutInflater.from(getContext()).inflate(R.layout.partner_cover_panel, this, true);

    // Assigns moreInfoButton, which is used a few lines later to set its initial "show info"
    // description.
    setupActionButtons();

    moreInfoSectionView = findViewById(R.id.more_information);
    moreInfoButtonLabel = (TextView) findViewById(R.id.partner_more_btn_text);

    partnerAddressView = findViewById(R.id.partner_address);
    partnerAddressLabelView = (TextView) findViewById(R.id.partner_address_label);

    partnerCallView = findViewById(R.id.partner_call);
    partnerCallLabelView = (TextView) findViewById(R.id.partner_call_label);
    partnerOpeningTimeView = (TextView) findViewById(R.id.partner_opening_times);

    linkViews[0] = findViewById(R.id.partner_link_1);
    linkViews[1] = findViewById(R.id.partner_link_2);
    linkViews[2] = findViewById(R.id.partner_link_3);
    // Each slot layout reuses the same label id, so each label is looked up inside its own slot
    // rather than from this view.
    for (int i = 0; i < MAX_NUMBER_OF_LINKS; ++i) {
      labelLinkViews[i] = (TextView) (linkViews[i]).findViewById(R.id.partner_link_label);
    }

    moreInfoButton.setContentDescription(
        getResources().getString(R.string.accessibility_show_info_button));

    TextView partnerSummaryView = (TextView) findViewById(R.id.partner_summary);
    // The summary text comes from the inflated layout itself, not from service data, so its
    // visibility is fixed once here.
    partnerSummaryView.setVisibility(Views.stringToVisibility(partnerSummaryView.getText().toString()));

    loadingSpinner = findViewById(R.id.exhibit_loading_progress_bar);
    myExhibitSpinner = (Spinner) findViewById(R.id.my_exhibit_spinner);
    myExhibitRefreshView = findViewById(R.id.my_exhibit_refresh);
    myExhibitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position,  long id) {
        CulturalEasyTracker.getInstance().logEvent(45);
        // Position 1 asks the manager for "my exhibits"; any other position, including 0, asks for
        // public exhibits.
        manager.showMyExhibits(position == MY_EXHIBIT_INDEX);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
      }
    });

    myExhibitRefreshView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        manager.refreshExhibitList();
      }

    });

    partnerAddressView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        manager.showPartnerOnMap();
      }

    });

    partnerCallView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        manager.callPartner();
      }

    });

    intentHandler = new IntentHandler(getContext());
  }

  /**
   * @param parentListView ListView where this view was inflated from, this widget will perform
   *     scrolling on the ListView basis when showing more information.
   */
  public void setParentListView(ListView parentListView) {
    this.parentListView = parentListView;
  }

  private void setupActionButtons() {
    directionsButton = findViewById(R.id.partner_directions_btn);
    shareButton = findViewById(R.id.partner_share_btn);
    moreInfoButton = findViewById(R.id.partner_more_btn);

    directionsButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        manager.showDirectionsToPartner();
      }

    });

    shareButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        shareApplication();
      }

    });

    moreInfoButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        toggleMoreInformation();
      }

    });
  }

  /**
   * Expands or collapses the more information section, sliding and fading it in or out.
   */
  private void toggleMoreInformation() {
    // A GONE or INVISIBLE section counts as collapsed, so the click expands it.
    final boolean expanding = (moreInfoSectionView.getVisibility() != View.VISIBLE);

    // Track state change
    CulturalEasyTracker.getInstance().logEvent(expanding ? 87 : 88);

    // Measures with the widget's exact width and an unbounded height, to get the section's full
    // natural height even while it is GONE or squeezed to 0 by an earlier collapse.
    moreInfoSectionView.measure(
        MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    final int moreInfoSectionHeight = moreInfoSectionView.getMeasuredHeight();

    // More information view's height is going to change, so we need to measure it.
    final long animationDuration = (long) (moreInfoSectionHeight
        / getContext().getResources().getDisplayMetrics().density);
    // Drives the layout height from 0 up to the measured height, or from that height down to 0.
    // After an expand, the height stays pinned at the measured value until the next toggle
    // re-measures.
    Animation slidingAnimation = new Animation() {

      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (expanding) {
          moreInfoSectionView.getLayoutParams().height =
              (int) (moreInfoSectionHeight * interpolatedTime);
        } else {
          moreInfoSectionView.getLayoutParams().height =
              (int) (moreInfoSectionHeight - moreInfoSectionHeight * interpolatedTime);
        }
        moreInfoSectionView.requestLayout();
      }

      @Override
      public boolean willChangeBounds() {
        // Tells the framework the animation resizes the view, so layout is redone each frame.
        return true;
      }

    };
    slidingAnimation.setDuration(animationDuration);

    AlphaAnimation alphaAnimation = expanding ? new AlphaAnimation(0.0f, 1.0f)
        : new AlphaAnimation(1.0f, 0.0f);
    alphaAnimation.setDuration(animationDuration);

    // The true argument makes both animations share the set's interpolator, keeping the slide and
    // the fade in step.
    AnimationSet animation = new AnimationSet(true);
    animation.addAnimation(slidingAnimation);
    animation.addAnimation(alphaAnimation);

    animation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
        if (expanding) {
          // The section must be made visible before the first frame, or the growing height and
          // fade would not be drawn.
          moreInfoSectionView.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}

      @SuppressLint("NewApi")
      @Override
      public void onAnimationEnd(Animation animation) {
        if (!expanding) {
          // Hidden only after the collapse finishes, so the shrinking and fading stay visible
          // during the animation.
          moreInfoSectionView.setVisibility(View.GONE);
        } else if (parentListView != null) {
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Scrolls list position 0 so that its top sits the section's height above the list
            // top, bringing the newly revealed content into view. This runs only on API levels
            // above HONEYCOMB.
            parentListView.smoothScrollToPositionFromTop(0, -moreInfoSectionView.getHeight());
          }
        }
      }
    });

    // Update UI.
    moreInfoButtonLabel.setCompoundDrawablesWithIntrinsicBounds(0,
        expanding ? R.drawable.ic_expand_less_grey600_24dp : R.drawable.ic_expand_more_grey600_24dp, 0, 0);
    moreInfoButton.setContentDescription(
        getResources().getString(expanding
            ? R.string.accessibility_hide_info_button
            : R.string.accessibility_show_info_button));

    moreInfoSectionView.startAnimation(animation);
  }

  private void shareApplication() {
    // Track state change.
    CulturalEasyTracker.getInstance().logEvent(29);

    String packageName = getContext().getPackageName();
    // Resolves the human-readable app label from the application's label resource, then passes it
    // along with the package name to the manager to build the share link.
    String appName =
        getContext().getString(getContext().getApplicationInfo().labelRes);
    manager.sharePartnerAppLink(appName, packageName);
  }

  @Override
  public boolean isDestinationApp() {
    return CulturalInfoUtils.isDestinationApp(getContext());
  }

  @Override
  public String getPartnerName() {
    return getResources().getString(R.string.partner_name);
  }

  @Override
  public void startDialer(String phoneNumber) {
    // Track state change.
    CulturalEasyTracker.getInstance().logEvent(89);

    this.intentHandler.firePhoneCall(phoneNumber);
  }

  @Override
  public void showDirections(String address) {
    // Track state change.
    CulturalEasyTracker.getInstance().logEvent(35);

    this.intentHandler.fireDirection(address);
  }

  @Override
  public void showMap(String address) {
    // Track state change.
    CulturalEasyTracker.getInstance().logEvent(90);

    this.intentHandler.fireMap(address);
  }

  @Override
  public void startCardboardExhibitList(String initialExhibitId) {
    Intent intent = new Intent(getContext(), CardboardExhibitListActivity.class);
    // Passes the current list mode so the cardboard list opens on the same set of exhibits. The
    // exhibit id extra is added only when one is given.
    intent.putExtra("my-exhibit",
        manager.isMyExhibitsShowing());
    if (initialExhibitId != null) {
      intent.putExtra("exhibit_id", initialExhibitId);
    }
    getContext().startActivity(intent);
  }

  @Override
  public void showLoadingError(int errorMessageId) {}

  @Override
  public void startSharePartnerLinkDialog(String partnerName, String partnerLink) {
    this.intentHandler.fireShare(
        partnerName,
        partnerLink);
  }

  @Override
  public void launchBrowser(String url) {
    // Opens the URL with whatever app handles ACTION_VIEW for it. The string is parsed as-is, with
    // no scheme added.
    final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
    viewIntent.setData(Uri.parse(url));
    getContext().startActivity(viewIntent);
  }

  @Override
  public void updateUi(PartnerOverviewData partnerOverviewData) {
    // Updating the visibility of the partner data.
    if (Views.stringToVisibility(partnerOverviewData.address)  == View.VISIBLE) {
      directionsButton.setVisibility(View.VISIBLE);
      partnerAddressView.setVisibility(View.VISIBLE);
      // The address and opening hours may contain HTML and are rendered as styled text. The phone
      // number is set as plain text.
      partnerAddressLabelView.setText(Html.fromHtml(partnerOverviewData.address));
      partnerAddressLabelView.setContentDescription(buildContentDescription(
          R.string.accessiblity_partner_address_item,
          partnerOverviewData.address));
    } else {
      directionsButton.setVisibility(View.GONE);
      partnerAddressView.setVisibility(View.GONE);
    }

    if (Views.stringToVisibility(partnerOverviewData.phoneNumber) == View.VISIBLE) {
      partnerCallView.setVisibility(View.VISIBLE);
      partnerCallLabelView.setText(partnerOverviewData.phoneNumber);
      partnerCallLabelView.setContentDescription(buildContentDescription(
          R.string.accessiblity_partner_phone_number_item,
          partnerOverviewData.phoneNumber));
    } else {
      partnerCallView.setVisibility(View.GONE);
    }

    if (Views.stringToVisibility(partnerOverviewData.openingHours) == View.VISIBLE) {
      partnerOpeningTimeView.setVisibility(View.VISIBLE);
      partnerOpeningTimeView.setText(Html.fromHtml(partnerOverviewData.openingHours));
      partnerOpeningTimeView.setContentDescription(buildContentDescription(
          R.string.accessiblity_partner_opening_times_item,
          partnerOverviewData.openingHours));
    } else {
      partnerOpeningTimeView.setVisibility(View.GONE);
    }

    // Every slot is visited on each update, so slots left over from a previous, longer link list
    // are hidden again.
    for (int index = 0; index < MAX_NUMBER_OF_LINKS; ++index) {
      setCustomLink(partnerOverviewData, index);
    }
  }

  private void setCustomLink(PartnerOverviewData partnerOverviewData, int index) {
    // Slots past the end of the list are hidden. For example, with two links, index 2 is hidden
    // and indices 0 and 1 are filled.
    if (partnerOverviewData.customLinksList.size() <= index) {
      linkViews[index].setVisibility(View.GONE);
    } else if (index < MAX_NUMBER_OF_LINKS) {
      final String url = partnerOverviewData.customLinksList.get(index).getUrl();
      // A link with no URL is hidden even if it has a title, because there would be nothing to
      // open.
      if (Strings.isNullOrEmpty(url)) {
        linkViews[index].setVisibility(View.GONE);
      } else {
        final String title = partnerOverviewData.customLinksList.get(index).getTitle();
        linkViews[index].setVisibility(View.VISIBLE);

        labelLinkViews[index].setText(title);
        labelLinkViews[index].setContentDescription(buildContentDescription(
            R.string.accessiblity_partner_web_page_link_item,
            title));

        // The listener captures this link's url, replacing any listener left on the slot by an
        // earlier update.
        linkViews[index].setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            launchBrowser(url);
          }
        });
      }
    }
  }

  /**
   * This method builds the full text for the content description attribute by merging the text
   * with the string in the received text. The text parameter will replace the current parameter
   * in the context description.
   */
  private String buildContentDescription(int contentDescriptionResourceId, String text) {
    // Strips the HTML to plain text first, so screen readers do not read markup. If the format
    // resource is missing, the error is logged and the plain text alone is returned as the
    // description.
    String processedText = Html.fromHtml(text).toString();
    try {
      processedText = String.format(
          getResources().getString(contentDescriptionResourceId), processedText);
    } catch (Resources.NotFoundException exception) {
      Log.e(TAG, new StringBuilder(42)
          .append("Missing context format string: ")
          .append(contentDescriptionResourceId)
          .toString(), exception);
    }

    return processedText;
  }

  /**
   * Binding happens before fetching, so the manager can deliver its data to this UI through
   * updateUi.
   */
  public void setManager(PartnerOverviewManager manager) {
    this.manager = manager;
    this.manager.bindUI(this);
    this.manager.fetchPartnerData();
  }

  public void clearManager() {
    this.manager.unbindUI();
  }

  @Override
  public void showMyExhibitSpinner(boolean myExhibitEnabled, boolean myExhibitSelected) {
    // The spinner and the refresh control are always shown or hidden together. The selection is
    // updated only while they are enabled.
    myExhibitSpinner.setVisibility(Views.booleanToVisibility(myExhibitEnabled));
    myExhibitRefreshView.setVisibility(Views.booleanToVisibility(myExhibitEnabled));
    if (myExhibitEnabled) {
      myExhibitSpinner.setSelection(myExhibitSelected ? MY_EXHIBIT_INDEX : PUBLIC_EXHIBIT_INDEX);
    }
  }

  @Override
  public void showLoadingSpinner(boolean show) {
    loadingSpinner.setVisibility(Views.booleanToVisibility(show));
  }

  public void setCanDialPhoneCalls(boolean canDialPhoneCalls) {
    // Only enables or disables the call row. Whether the row is visible is still decided by
    // updateUi from the phone number.
    partnerCallView.setEnabled(canDialPhoneCalls);
  }
}
