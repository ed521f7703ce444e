/*
 * Frame that inflates a metadata layout and fills its title, date/author, description and
 * more-details sections from an AssetColumnData. Every constructor calls init, which inflates the
 * layout named by getLayoutId. Subclasses override those two methods to supply their own layout
 * and then reuse the section helpers. Each section is hidden when its text is empty. The separator
 * shows when the title or description section is visible.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.MetadataData;
import com.google.android.apps.cultural.util.Views;
import com.google.common.base.Preconditions;

public class MetadataWidget extends FrameLayout {

    public MetadataWidget(Context context) {
        super(context);
        init(context);
    }

    public MetadataWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MetadataWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
    }

    protected int getLayoutId() {
        return R.layout.metadata_content;
    }

    /**
     * Updates the ui elements according to the given {@link AssetColumnData}.
     */
    public void updateCellMetadata(AssetColumnData cellData) {
        // A null cell leaves every view as it was.
        if (cellData != null) {
            LayoutInflater li =
                    (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            MetadataData metadata = cellData.getMetadataData();
            boolean needToShowSeparator = false;

            // Each update call sits on the left of the or, so it always runs; with the operands
            // swapped, a true flag would short-circuit and skip refreshing the section.
            needToShowSeparator = updateTitleSection(cellData.getMetadataData())
                    || needToShowSeparator;
            needToShowSeparator = setupDescription(metadata) || needToShowSeparator;

            // If we are displaying the title or description section
            // then show the separator
            showSeparator(this, needToShowSeparator);

            // The more-details result does not affect the separator.
            setupMoreDetails(li, metadata);
        }
    }

    /**
     * Updates the "title section" of the views and makes it visible/invisible as appropriate.
     * @return true if the section is visible
     */
    protected boolean updateTitleSection(MetadataData metadataData) {
        boolean needToShowSeparator = false;
        View title = findViewById(R.id.title_section);
        // The whole section starts hidden and is shown at the end only if the title or the
        // date/author line has text.
        title.setVisibility(View.GONE);
        // Emptiness is tested on the parsed text, so a title made only of markup counts as empty.
        CharSequence titleTextSpan = Html.fromHtml(metadataData.getTitleHtml());
        if (!TextUtils.isEmpty(titleTextSpan.toString())) {
            needToShowSeparator = true;
            title.findViewById(R.id.title).setVisibility(View.VISIBLE);
            TextView titleText = (TextView) title.findViewById(R.id.title);
            titleText.setText(titleTextSpan);
        } else {
            title.findViewById(R.id.title).setVisibility(View.GONE);
        }
        // Update the artist and date
        String artistString = Html
                .fromHtml(metadataData.getCreatorHtml(getResources().getString(
                        R.string.author_separator))).toString();
        String dateString = Html.fromHtml(metadataData.getDateHtml()).toString();

        TextView dateAndArtistText = (TextView) title.findViewById(R.id.date_and_author);

        // There are four cases. With both values, the formatted string takes the date as its first
        // argument and the artist as its second. With only one value, that value is shown alone.
        // With neither, the line is hidden.
        if (!TextUtils.isEmpty(artistString) && !TextUtils.isEmpty(dateString)) {
            dateAndArtistText.setText(
                    getResources().getString(R.string.date_and_author, dateString, artistString));
            dateAndArtistText.setVisibility(View.VISIBLE);
            needToShowSeparator = true;
        } else if (!TextUtils.isEmpty(artistString)) {
            dateAndArtistText.setText(artistString);
            dateAndArtistText.setVisibility(View.VISIBLE);
            needToShowSeparator = true;
        } else if (!TextUtils.isEmpty(dateString)) {
            dateAndArtistText.setText(dateString);
            dateAndArtistText.setVisibility(View.VISIBLE);
            needToShowSeparator = true;
        } else {
            dateAndArtistText.setVisibility(View.GONE);
        }
        title.setVisibility(needToShowSeparator ? View.VISIBLE : View.GONE);
        return needToShowSeparator;
    }

    /**
     * Updates the "description section" of the views and makes it visible/invisible as appropriate.
     * @return true if the section should be shown for this cell
     */
    protected boolean setupDescription(MetadataData metadata) {
        boolean needToShowSeparator = false;
        Preconditions.checkNotNull(metadata);
        CharSequence descriptionTextSpan = Html.fromHtml(metadata.getDescriptionHtml());
        ViewGroup descriptionSection = (ViewGroup) findViewById(R.id.description_section);
        if (!TextUtils.isEmpty(descriptionTextSpan.toString())) {
            needToShowSeparator = true;
            // The description view is looked up under its section, not from the widget root.
            TextView description = (TextView) descriptionSection.findViewById(R.id.description_text);
            Views.linkify(description);
            description.setText(descriptionTextSpan);
            descriptionSection.setVisibility(View.VISIBLE);
        } else {
            descriptionSection.setVisibility(View.GONE);
        }
        return needToShowSeparator;
    }

    /**
     * Sets up the "more details" part of the views and makes it visible/invisible as appropriate.
     * @return true if at least one piece of metadata is available for this cell
     */
    protected boolean setupMoreDetails(LayoutInflater li, MetadataData metadata) {
        boolean showSection = false;
        Preconditions.checkNotNull(metadata);
        View moreDetailsSection = findViewById(R.id.more_details_section);
        if (metadata.hasExtraMetadata()) {
            LinearLayout container = (LinearLayout) moreDetailsSection
                    .findViewById(R.id.more_details_body);
            // The container is emptied first, so a second update doesn't stack rows left over from
            // the previous cell.
            container.removeAllViews();
            MetadataPropertyItemCreator.addViews(li, container,
                    metadata.getExtraMetadata());
            moreDetailsSection.setVisibility(View.VISIBLE);
            showSection = true;
        } else {
            moreDetailsSection.setVisibility(View.GONE);
        }
        return showSection;
    }

    /**
     * The separator is looked up under the given view, which callers pass as this widget.
     */
    protected void showSeparator(View v, boolean needToShowSeparator) {
        v.findViewById(R.id.separator).setVisibility(
                        needToShowSeparator ? View.VISIBLE : View.GONE);
    }
}
