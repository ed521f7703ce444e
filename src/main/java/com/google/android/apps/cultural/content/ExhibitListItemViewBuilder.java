/*
 * Fills one exhibit list row from an ExhibitListItemData, reusing a recycled row when it already
 * carries a ViewTag and inflating the given layout otherwise. ViewTag caches the row's child views
 * so rebinding avoids repeated lookups. The cover image is loaded asynchronously through the
 * background service the ExhibitStarter supplies. Taps on the row or its start button go back to
 * the starter, which gets the cardboard or the normal start call depending on the item's flag.
 */
package com.google.android.apps.cultural.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.service.BackgroundServiceProxy;
import com.google.android.apps.cultural.ui.FutureImageView;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;
import com.google.android.apps.cultural.util.Views;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * View builder for a list item showing one exhibit.
 */
public class ExhibitListItemViewBuilder {

    /**
     * Callback the row uses to launch an exhibit and to reach the background service for cover
     * bitmaps.
     */
    public interface ExhibitStarter {
        public void startExhibit(String exhibitId, String exhibitHash, String exhibitTitle);
        public void startExhibitCardboard(String exhibitId, String exhibitHash, String exhibitTitle);
        public void startExhibitListCardboard(String groupExhibitId, String exhibitHash);
        public BackgroundServiceProxy getBackgroundService();
    }

    public static class ViewTag {
        private final FutureImageView imageView;
        private final TextView titleView;
        private final TextView descriptionView;
        private final View cardboardLayout;

        /**
         * Stores the tag on the container, so the next createView call given this view takes the
         * reuse branch.
         */
        public static ViewTag createTag(View containerView) {
            FutureImageView coverView = (FutureImageView) containerView.findViewById(R.id.cover_image);
            TextView titleView = (TextView) containerView.findViewById(R.id.title);
            TextView descriptionView = (TextView) containerView.findViewById(R.id.exhibit_description);
            View cardboardLayout = containerView.findViewById(R.id.cardboard_layout);
            ViewTag tag = new ViewTag(coverView, titleView, descriptionView, cardboardLayout);
            containerView.setTag(tag);
            return tag;
        }

        private ViewTag(FutureImageView imageView, TextView titleView, TextView descriptionView, View cardboardLayout) {
            // The cover image view may be absent from a layout, and createView checks it for null;
            // the other three views are required, and a missing one throws NullPointerException
            // here.
            this.imageView = imageView;
            this.titleView = Preconditions.checkNotNull(titleView);
            this.descriptionView = Preconditions.checkNotNull(descriptionView);
            this.cardboardLayout = Preconditions.checkNotNull(cardboardLayout);
        }
    }

    public static View createView(Context context, final ExhibitStarter exhibitStarter,
                                  int layout, ViewGroup parent, View view, final ExhibitListItemData data, final boolean isCardboardCapable) {

        ViewTag tag;
        // A recycled view without a ViewTag is not reused, since its children may not match what
        // this builder expects.
        if (view == null || !(view.getTag() instanceof ViewTag)) {
            view = ((LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(layout, parent, false);
            tag = ViewTag.createTag(view);
        } else {
            tag = (ViewTag) view.getTag();
        }

        if (tag.imageView != null) {
            // Without a cover asset the image view is hidden; a recycled row has its visibility
            // reset in both branches.
            if (data.getAssetInfo() == null) {
                tag.imageView.setVisibility(View.GONE);
            } else {
                // Requests the cover by exhibit id; the FutureImageView receives the future and
                // shows the bitmap once it completes.
                ListenableFuture<Bitmap> bitmapFuture = exhibitStarter.getBackgroundService().getExhibitCoverBitmap(
                        CulturalBitmapFactory.INSTANCE, data.getExhibitId());
                tag.imageView.setBitmap(bitmapFuture);
                tag.imageView.setVisibility(View.VISIBLE);
            }
        }
        // Html.fromHtml strips markup so the row shows plain text, while the title handed to the
        // starter in the click listener stays in its HTML form.
        Views.setTextAndVisibility(tag.titleView, Html.fromHtml(data.getExhibitTitleHtml()).toString());
        Views.setTextAndVisibility(tag.descriptionView, Html.fromHtml(data.getExhibitDescriptionHtml()).toString());
        View.OnClickListener clickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is read at click time from the data object captured when this
                        // view was bound.
                        if (data.isCardboardExhibit()) {
                            exhibitStarter.startExhibitCardboard(data.getExhibitId(),
                                    data.getExhibitHash(), data.getExhibitTitleHtml());
                        } else {
                            exhibitStarter.startExhibit(data.getExhibitId(),
                                data.getExhibitHash(), data.getExhibitTitleHtml());
                        }
                    }
                };
        TextView startExhibitButtonView = (TextView) view.findViewById(R.id.exhibit_start);
        // The whole row and the start button share one listener, so both start the exhibit the
        // same way.
        view.setOnClickListener(clickListener);
        startExhibitButtonView.setOnClickListener(clickListener);
        if (data.isCardboardExhibit()) {
            // The cardboard layout shows only when the exhibit supports it and the device is
            // capable, while the icon on the start button depends on the exhibit flag alone.
            tag.cardboardLayout.setVisibility(isCardboardCapable ? View.VISIBLE : View.GONE);
            startExhibitButtonView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.cardboard , 0 ,0, 0);
        } else {
            tag.cardboardLayout.setVisibility(View.GONE);
            // Clearing the drawable matters for recycled rows that last showed a cardboard
            // exhibit.
            startExhibitButtonView.setCompoundDrawablesWithIntrinsicBounds(
                    0 , 0 ,0, 0);
        }
        return view;
    }
}
