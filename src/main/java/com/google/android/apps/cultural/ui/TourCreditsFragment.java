/*
 * Shows the credits column of a tour. onCreateView inflates the layout and wires the share button
 * to exhibitController. onStart then fills in the exhibit title, the credits and the share
 * button's visibility from the controller and this column's data. updateVisibleUi logs an
 * analytics event each time the column becomes visible. The three setters search getView(), so
 * they work only after onCreateView has returned a view.
 */
package com.google.android.apps.cultural.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.CreditsColumnData;
import com.google.android.apps.cultural.util.Views;
import com.google.common.base.Preconditions;

/**
 * Provides the UI for displaying the credits list for the tour.
 */
public class TourCreditsFragment extends ExhibitColumnFragment<CreditsColumnData> {

  private static final String TAG = "ci.TourCreditsFragment";

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.exhibit_credits, container,
        false);
    view.findViewById(R.id.exhibit_share_btn).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        CulturalEasyTracker.getInstance().logEvent(46);
        exhibitController.share();
      }

    });
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Fails fast with a NullPointerException if the controller was never attached, instead of
    // failing later inside the title lookup.
    Preconditions.checkNotNull(exhibitController);

    CharSequence titleSpan = Html.fromHtml(exhibitController.getExhibitData().getTitleHtml());
    setExhibitTitle(titleSpan);
    CharSequence creditSpan = Html.fromHtml(getColumnData().getCreditsHtml());
    setCredits(creditSpan);
    // The share button is hidden when the column's share data says sharing is impossible, so the
    // listener attached in onCreateView cannot be reached.
    setShareButtonVisibility(getColumnData().getShareData().isSharingPossible());
  }

  @Override
  protected void updateVisibleUi() {
    super.updateVisibleUi();
    // Logs with the exhibit id and this column's position, so the analytics can tell which
    // exhibit's credits page was viewed.
    CulturalEasyTracker.getInstance().logEvent(86,
        getColumnData().getResourceKey().getExhibitId(),
        /*label*/ null,
        getColumnPosition());
  }

  @Override
  public void updateActionbar() {
    exhibitController.showCreditsActionBar();
  }

  /**
   * Sets up the credits text.
   */
  public void setCredits(CharSequence credits) {
    View creditSection = getView().findViewById(R.id.credit_section);

    // If there are no credits to show, don't show the credits section.
    if (!TextUtils.isEmpty(credits)) {
      creditSection.setVisibility(View.VISIBLE);
      TextView tv = (TextView) creditSection.findViewById(R.id.credit_text);
      tv.setText(credits);
      // Turns URLs inside the already HTML-rendered credits into clickable links.
      Views.linkify(tv);
    } else {
      creditSection.setVisibility(View.GONE);
    }
  }

  /** @param shareButtonVisible true if the share exhibit button should be made visible. */
  public void setShareButtonVisibility(boolean shareButtonVisible) {
    View shareExhibitButton = getView().findViewById(R.id.exhibit_share_btn);
    int visibility = shareButtonVisible ? View.VISIBLE : View.GONE;
    shareExhibitButton.setVisibility(visibility);
  }

  /** @param exhibitTitle a string describing the name of the current exhibit. */
  public void setExhibitTitle(CharSequence exhibitTitle) {
    ((TextView) getView().findViewById(R.id.title)).setText(exhibitTitle);
  }
}
