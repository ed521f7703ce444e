/*
 * Inflates the caption drawer of an immersive column into this FrameLayout and switches it between
 * a collapsed state (one ellipsized line, show-more button) and an expanded state (up to five
 * lines, clickable links, show-less button and more-info panel). updateCellMetadata first resets
 * to collapsed, then uses an AssetData.Handler to pick per asset type whether the more-info title
 * or the attribution is shown and what a click on the drawer does. The inner
 * ImmersiveColumnMetadataUI forwards metadata updates to the widget and routes its click listeners
 * to the bound MetadataManager. The ImmersiveColumnCaptionManager drives the audio controls and
 * the YouTube caption video through the UI interface. setFragmentManager must be called before
 * showCaptionVideo or releaseVideo, and setManager before bindAudioUi.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.ImmersiveAssetInfoActivity;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.AssetData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.VideoAssetData;
import com.google.android.apps.cultural.ui.controller.MetadataManager;
import com.google.android.apps.cultural.util.Views;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.common.base.Strings;

/**
 * Caption drawer of an immersive asset column.
 */
public class ImmersiveColumnCaptionWidget extends FrameLayout implements ImmersiveColumnCaptionManager.UI {

  protected static final String TAG = "ci.ImmersiveCCW";

  /**
   * Upper bound on caption lines while expanded; longer text is cut off at this many lines.
   */
  private static final int EXPANDED_MAX_LINES = 5;

  private final View immersiveDrawer;
  private final TextView title;
  private final View captionPanel;
  private final TextView caption;

  /** Layout containg new, more info UI. */
  private final View moreInfoPanel;
  /** More Info title. Clickable and opens the full screen info page. */
  private final TextView moreInfoTitle;

  private final View attribution;
  private final View showMoreButton;
  private final View showLessButton;
  private final String captionContentDescription;
  private final String captionShowMore;
  private final String captionShowLess;

  private final AudioPlayerView audioControls;
  /**
   * One instance is created per widget and reused: showCaptionVideo puts it into the container and
   * releaseVideo removes it again.
   */
  private final YouTubePlayerSupportFragment youTubePlayerFragment;
  private ViewGroup fragmentRow;

  private ImmersiveColumnCaptionManager captionManager;
  private ImmersiveColumnMetadataUI metadataUI = new ImmersiveColumnMetadataUI();
  private FragmentManager fragmentManager;

  public ImmersiveColumnCaptionWidget(Context context) {
    this(context, null /* attrs */);
  }

  public ImmersiveColumnCaptionWidget(Context context, AttributeSet attrs) {
    this(context, attrs, 0 /* defStyleAttr */);
  }

  public ImmersiveColumnCaptionWidget(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // attachToRoot is true, so the layout's views become children of this FrameLayout and the
    // findViewById calls below can find them.
    LayoutInflater.from(getContext()).inflate(R.layout.immersive_column_caption, this, true);

    immersiveDrawer = findViewById(R.id.immersive_drawer);
    title = (TextView) findViewById(R.id.immersive_title);
    captionPanel = findViewById(R.id.immersive_caption_panel);
    caption = (TextView) findViewById(R.id.immersive_caption);
    moreInfoPanel = findViewById(R.id.immersive_more_info_panel);
    moreInfoTitle = (TextView) findViewById(R.id.immersive_more_info_title);
    // The listener fields declared further down are set by their initializers right after super()
    // returns, so they are already non-null here.
    moreInfoTitle.setOnClickListener(showFullScreenAssetInfoOnClickListener);
    attribution = findViewById(R.id.immersive_attribution);
    attribution.setOnClickListener(setManipulationModeOnClickListener);
    showMoreButton = findViewById(R.id.show_more_btn);
    showLessButton = findViewById(R.id.show_less_btn);
    // Used as a String.format pattern whose argument is the show-more or show-less label.
    captionContentDescription = context.getResources()
        .getText(R.string.accessibility_text_caption).toString();
    captionShowMore = context.getResources().getText(R.string.show_more).toString();
    captionShowLess = context.getResources().getText(R.string.show_less).toString();

    audioControls = (AudioPlayerView) findViewById(R.id.audio_player);
    fragmentRow = (ViewGroup) findViewById(R.id.youtube_fragment_row);
    youTubePlayerFragment = new YouTubePlayerSupportFragment();
  }

  @Override
  public void setManager(ImmersiveColumnCaptionManager captionManager) {
    // Binding hands this widget back to the manager, which then calls hideAudioUi,
    // showCaptionVideo and the other UI methods.
    this.captionManager = captionManager;
    this.captionManager.bindUI(this);
  }

  @Override
  public void clearManager() {
    // Only the reference is dropped; bindAudioUi called after this throws a NullPointerException.
    this.captionManager = null;
  }

  /**
   * Shows the caption and more info UI for the given column, collapsed.
   */
  public void updateCellMetadata(final AssetColumnData cellData) {
    // A reused widget may still be expanded from the previous column, so it is collapsed before
    // the new data is applied.
    setCaptionAsCollapsed();
    moreInfoTitle.setText(Html.fromHtml(cellData.getMetadataData().getTitleHtml()));
    // The handler branch picks the asset-specific UI. Only the caption-less case changes the
    // drawer's click listener here; a non-empty caption replaces it with expandListener further
    // down.
    cellData.getAssetData().handle(
        new AssetData.Handler() {

          @Override
          public boolean handleVideo(VideoAssetData data) {
            return handleVideoOrMicroscope(cellData);
          }

          @Override
          public boolean handlePano(PanoAssetData data) {
            // For Pano, we only show the attribution.
            moreInfoTitle.setVisibility(View.GONE);
            attribution.setVisibility(View.VISIBLE);
            // Pano with no caption: the drawer is hidden from accessibility and a tap on it enters
            // manipulation mode instead of expanding.
            if (Strings.isNullOrEmpty(cellData.getCaptionHtml())) {
              ViewCompat.setImportantForAccessibility(
                  immersiveDrawer, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
              immersiveDrawer.setOnClickListener(setManipulationModeOnClickListener);
            }
            return true;
          }

          @Override
          public boolean handleMicroscopeZoom(MicroscopeZoomAssetData data) {
            return handleVideoOrMicroscope(cellData);
          }

          private boolean handleVideoOrMicroscope(AssetColumnData cellData) {
            moreInfoTitle.setVisibility(View.VISIBLE);
            attribution.setVisibility(View.GONE);
            // Video or microscope with no caption: the drawer stays accessible and a tap opens the
            // full-screen asset info.
            if (Strings.isNullOrEmpty(cellData.getCaptionHtml())) {
              // Without a caption, clicking the drawer opens the full screen asset info.
              ViewCompat.setImportantForAccessibility(immersiveDrawer,
                  ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
              immersiveDrawer.setOnClickListener(showFullScreenAssetInfoOnClickListener);
            }
            return true;
          }

        });

    captionPanel.setVisibility(Views.stringToVisibility(cellData.getCaptionHtml()));
    // The more-info panel is driven by the same caption-empty test used above; with a caption it
    // stays hidden until expandCaption shows it.
    moreInfoPanel.setVisibility(
        Views.booleanToVisibility(Strings.isNullOrEmpty(cellData.getCaptionHtml())));
    if (Strings.isNullOrEmpty(cellData.getCaptionHtml())) {
      // With no caption there is nothing to announce, so the content description set by
      // setCaptionAsCollapsed is removed again.
      immersiveDrawer.setContentDescription(null);
    } else {
      // The show-more label is filled into the accessibility pattern so a screen reader announces
      // what a tap on the drawer will do.
      immersiveDrawer.setContentDescription(
          String.format(captionContentDescription, captionShowMore));
      ViewCompat.setImportantForAccessibility(immersiveDrawer,
          ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
      immersiveDrawer.setOnClickListener(expandListener);
      caption.setText(Html.fromHtml(cellData.getCaptionHtml()));
    }
  }

  /**
   * Attached to both the caption text and the drawer, so a tap on either expands; event 91 is
   * logged before the change.
   */
  private final View.OnClickListener expandListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      CulturalEasyTracker.getInstance().logEvent(91);
      expandCaption();
    }

  };

  /**
   * Public so ImmersiveFragmentBase can restore an expanded drawer after recreation. It swaps the
   * drawer's click to collapseListener and uses the transparent_white_95 background instead of the
   * collapsed transparent_white_85.
   */
  public void expandCaption() {
    moreInfoPanel.setVisibility(View.VISIBLE);
    showLessButton.setVisibility(View.VISIBLE);
    showMoreButton.setVisibility(View.GONE);
    caption.setSingleLine(false);
    // Removes the END truncation that setCaptionAsCollapsed applies.
    caption.setEllipsize(null);
    caption.setMaxLines(EXPANDED_MAX_LINES);
    // Makes links in the HTML caption tappable; a non-null movement method is also what isExpanded
    // reads as the expanded state.
    caption.setMovementMethod(LinkMovementMethod.getInstance());
    caption.setOnClickListener(collapseListener);
    immersiveDrawer.setContentDescription(
        String.format(captionContentDescription, captionShowLess));
    immersiveDrawer.setOnClickListener(collapseListener);
    immersiveDrawer.setBackgroundColor(
        getContext().getResources().getColor(R.color.transparent_white_95));
  }

  /**
   * Resets only the caption and buttons. The more-info panel and the drawer's click listener are
   * left to the callers: updateCellMetadata and collapseCaption set them.
   */
  private void setCaptionAsCollapsed() {
    showLessButton.setVisibility(View.GONE);
    showMoreButton.setVisibility(View.VISIBLE);
    caption.setSingleLine();
    // Clearing the movement method is what makes isExpanded report false afterwards.
    caption.setMovementMethod(null);
    caption.setOnClickListener(expandListener);
    caption.setEllipsize(TextUtils.TruncateAt.END);
    immersiveDrawer.setContentDescription(
        String.format(captionContentDescription, captionShowMore));
    immersiveDrawer.setBackgroundColor(
        getContext().getResources().getColor(R.color.transparent_white_85));
  }

  /**
   * Set on both the caption text and the drawer while expanded; event 92 is logged before
   * collapsing.
   */
  private final View.OnClickListener collapseListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      CulturalEasyTracker.getInstance().logEvent(92);
      collapseCaption();
    }

  };

  private final View.OnClickListener showFullScreenAssetInfoOnClickListener
      = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Calls through to the bound MetadataManager; throws a NullPointerException if no manager is
      // bound.
      metadataUI.showFullScreenAssetInfo();
    }
  };

  private final View.OnClickListener setManipulationModeOnClickListener
      = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Asks the MetadataManager to enter manipulation mode, passing event id 93.
      metadataUI.setManipulationMode(true /* newValue */, 93);
    }
  };

  private void collapseCaption() {
    setCaptionAsCollapsed();
    // Collapsing always hides the more-info panel, although updateCellMetadata shows it for a
    // column without a caption.
    moreInfoPanel.setVisibility(View.GONE);
    immersiveDrawer.setOnClickListener(expandListener);
  }

  @Override
  public void hideAudioUi() {
    audioControls.setVisibility(View.GONE);
  }

  @Override
  public void showAudioUi() {
    audioControls.setVisibility(View.VISIBLE);
  }

  public void bindAudioUi() {
    // Clearing first detaches the audio view from any earlier manager; captionManager must be set
    // by setManager or this throws.
    audioControls.clearManager();
    audioControls.setManager(captionManager.getAudioManager());
  }

  @Override
  public void showCaptionVideo(final String youtubeId) {
    // Replace the fragment
    FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
    fragTransaction.replace(R.id.youtube_fragment_container, youTubePlayerFragment);
    fragTransaction.commit();
    // The row is shown right away, before the asynchronous commit and player initialization have
    // finished.
    fragmentRow.setVisibility(VISIBLE);
    youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY",
        new YouTubePlayer.OnInitializedListener() {
          @Override
          public void onInitializationFailure(
              YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            // YouTube error
            Log.w(TAG, "Failed to initialize you tube video with id: " + youtubeId);
          }

          @Override
          public void onInitializationSuccess(YouTubePlayer.Provider provider,
              YouTubePlayer player, boolean wasRestored) {
            // A restored player keeps its own state, so the style and cue are applied only on a
            // fresh start; cueVideo loads the video without playing it.
            if (!wasRestored) {
              player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
              player.cueVideo(youtubeId);
            }
          }
        });
  }

  @Override
  public void hideCaptionVideoUi() {
    fragmentRow.setVisibility(GONE);
  }

  public void releaseVideo() {
    // isAdded prevents a remove transaction for a fragment that was never added.
    if (youTubePlayerFragment.isAdded()) {
      FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
      fragTransaction.remove(youTubePlayerFragment);
      // State loss is allowed because this runs from the fragment's onPause, which can come after
      // the state has been saved.
      fragTransaction.commitAllowingStateLoss();
    }
  }

  public void setFragmentManager(FragmentManager fragmentManager) {
    this.fragmentManager = fragmentManager;
  }

  /**
   * Adapter that lets the widget act as a MetadataManager.UI: it forwards metadata updates to the
   * widget and passes the widget's clicks on to the bound manager.
   */
  private class ImmersiveColumnMetadataUI implements MetadataManager.UI {

    private MetadataManager metadataManager;

    @Override
    public void updateCellMetadata(AssetColumnData cellData) {
      ImmersiveColumnCaptionWidget.this.updateCellMetadata(cellData);
    }

    @Override
    public void setManager(MetadataManager manager) {
      metadataManager = manager;
      metadataManager.bindUI(this);
    }

    @Override
    public void clearManager() {
      // After this, showFullScreenAssetInfo() and setManipulationMode throw until a manager is
      // bound again.
      metadataManager = null;
    }

    public void showFullScreenAssetInfo() {
      metadataManager.showFullscreenAssetInfo();
    }

    @Override
    public void showFullScreenAssetInfo(AssetColumnData assetData, int position) {
      // Opens the full-screen info screen for the given column data and position.
      getContext().startActivity(
          ImmersiveAssetInfoActivity.createIntent(getContext(), assetData, position));
    }

    public void setManipulationMode(boolean newValue, int eventId) {
      metadataManager.setManipulationMode(newValue, eventId);
    }

  }

  public MetadataManager.UI getMetadataUI() {
    return metadataUI;
  }

  /**
   * Expanded state has no flag of its own; it is read from the movement method that expandCaption
   * sets and setCaptionAsCollapsed clears.
   */
  public boolean isExpanded() {
    return caption.getMovementMethod() != null;
  }

}
