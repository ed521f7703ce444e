/*
 * List adapter over the exhibits held by an ExhibitListController. It re-reads the list from the
 * controller on every call, so the count and items follow the controller's current contents. Each
 * row is built by ExhibitListItemViewBuilder using the cardboard preference, and its info button
 * reports the row position back to the controller.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.activity.controller.ExhibitListController;
import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.content.ExhibitListItemData;
import com.google.android.apps.cultural.content.ExhibitListItemViewBuilder;
import com.google.common.base.Preconditions;

public class ExhibitListAdapter extends BaseAdapter {
  private static final String TAG = "ci.ExhibitListAdapter";

  private final Context context;
  private final ExhibitListController controller;
  private final AndroidPreferences preferences;

  public ExhibitListAdapter(Context context, ExhibitListController controller,
      AndroidPreferences preferences) {
    // Null dependencies fail here at construction instead of on the first getView.
    this.context = Preconditions.checkNotNull(context);
    this.controller = Preconditions.checkNotNull(controller);
    this.preferences = Preconditions.checkNotNull(preferences);
  }

  @Override
  public int getCount() {
    return controller.getExhibits().size();
  }

  @Override
  public ExhibitListItemData getItem(int position) {
    return controller.getExhibits().get(position);
  }

  @Override
  public long getItemId(final int position) {
    // The id is just the position, so ids do not stay attached to an exhibit if the list changes.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // Passing convertView lets the builder reuse a recycled row. The cardboard preference is read
    // for each row, so a change shows on the next bind.
    View listItem = ExhibitListItemViewBuilder.createView(context, controller.getExhibitStarter(),
        R.layout.exhibit_list_item, parent, convertView, getItem(position),
        preferences.isCardboardEnabled());

    View infoButton = listItem.findViewById(R.id.info);
    // The listener is replaced on every bind, so a recycled row reports its current position, not
    // the one it was first built for.
    infoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        controller.showExhibitInfo(position, preferences.isCardboardEnabled());
      }
    });

    return listItem;
  }
}
