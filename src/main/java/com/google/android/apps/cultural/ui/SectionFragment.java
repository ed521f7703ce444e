/*
 * Shows the title and description of an exhibit section. The base class inflates the layout
 * through createView. onCreateView then grabs the two text views and installs a SectionMetadata as
 * metadataWidget. When a MetadataManager pushes metadata, the fields are filled from this
 * fragment's own column SectionData, and the cellData argument is not read.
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
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.SectionData;
import com.google.android.apps.cultural.ui.controller.MetadataManager;

/**
 * A fragment showing the title and description of an exhibit section.
 */
public class SectionFragment extends AssetFragmentBase {

  private TextView descriptionBody;
  private TextView stopTitle;

  @Override
  protected ViewGroup createView(LayoutInflater inflater, ViewGroup container) {
    return (ViewGroup) inflater.inflate(R.layout.section_cover, container, false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The base onCreateView builds the view tree that the lookups below search, so it must run
    // first.
    View view = super.onCreateView(inflater, container, savedInstanceState);
    descriptionBody = (TextView) view.findViewById(R.id.description_body);
    stopTitle = (TextView) view.findViewById(R.id.stop_title);
    metadataWidget = new SectionMetadata();
    return view;
  }

  @Override
  public void updateActionbar() {
    exhibitController.showSectionActionBar();
  }

  /**
   * Adapter through which a MetadataManager drives this fragment. Only the title and description
   * updates do anything here.
   */
  private class SectionMetadata implements MetadataManager.UI {

    @Override
    public void updateCellMetadata(AssetColumnData cellData) {
      SectionData sectionData = getColumnData().getSectionData();
      // The title is always replaced, even when its HTML renders to an empty string.
      CharSequence titleSpan = Html.fromHtml(sectionData.getTitleHtml());
      stopTitle.setText(titleSpan);

      // set the description from the data service
      CharSequence descriptionSpan = Html.fromHtml(sectionData.getDescriptionHtml());
      // The description is made visible only when its stripped text is non-empty. Otherwise its
      // visibility is left as the layout or an earlier update set it.
      if (!TextUtils.isEmpty(descriptionSpan.toString())) {
        descriptionBody.setText(descriptionSpan);
        descriptionBody.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void showFullScreenAssetInfo(AssetColumnData assetData, int descriptionIndex) {
      // Nothing to do here.
    }

    @Override
    public void setManager(MetadataManager presenter) {
      // Binds this adapter, not the fragment, as the manager's UI.
      presenter.bindUI(this);
    }

    @Override
    public void clearManager() {
      // Nothing to do here.
    }

  }
}
