/*
 * Turns a list of metadata properties into label/body rows appended to a parent, one inflated row
 * per entry in list order.
 */
package com.google.android.apps.cultural.ui;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.content.MetadataPropertyData;
import com.google.android.apps.cultural.util.Views;

import java.util.List;

public class MetadataPropertyItemCreator {
    /**
     * Only appends; the parent is not cleared here, so setupMoreDetails empties its container
     * before calling this.
     */
    public static void addViews(LayoutInflater li, ViewGroup parent,
            List<MetadataPropertyData> metadataPropertyDatas) {
        for (MetadataPropertyData metadataPropertyData : metadataPropertyDatas) {
            View view = createView(li, metadataPropertyData);
            parent.addView(view);
        }
    }

    private static View createView(LayoutInflater li, MetadataPropertyData metadataPropertyData) {
        // Inflated with no parent, so the layout_ attributes on the row's root are not applied.
        View result = li.inflate(R.layout.metadata_property_item, null);

        TextView title = (TextView) result.findViewById(R.id.title);
        title.setText(metadataPropertyData.getLabel());
        TextView body = (TextView) result.findViewById(R.id.body);
        // Joining the values with a paragraph tag puts each one on its own paragraph once the HTML
        // is parsed.
        body.setText(Html.fromHtml(metadataPropertyData.getDisplayHtmlJoinedBySeparator("<p/>")));
        Views.linkify(body);

        return result;
    }
}
