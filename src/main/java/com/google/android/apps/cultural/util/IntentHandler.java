/*
 * Builds and starts Android intents for directions, maps, dialing, browsing, YouTube playback, the
 * Play Store page and text sharing, all through the Context given at construction. Each fire
 * method builds a URI from a prefix and a trimmed or encoded argument, then calls startActivity.
 * Only firePhoneCall and fireMap first check that the intent can be handled, and fireShare with an
 * Activity shows an error dialog when sharing is not possible.
 */
package com.google.android.apps.cultural.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.common.AndroidPreferences;
import com.google.android.apps.cultural.common.CulturalInfoUtils;
import com.google.android.apps.cultural.content.ShareData;
import com.google.android.apps.cultural.ui.ErrorDialogFragment;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

/** Handles frequently used Intents. */
public class IntentHandler {

    private static final String TAG = "ci.IntentHandler";

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private static final String YOUTUBE_URI_PREFIX = "http://www.youtube.com/watch?v=";
    private static final String FINISH_ON_ENDED_EXTRA_KEY = "finish_on_ended";

    public static final String DIALER_URI_PREFIX = "tel:";
    static final String GOOGLEPLAY_URI_PREFIX = "market://details?id=";


    private final Context context;

    /**
     * Supplies dialog builders; the public constructor makes one that builds on the stored
     * context, while the package-private constructor lets a caller pass its own.
     */
    private Supplier<AlertDialog.Builder> alertDialogBuilderSupplier;

    public IntentHandler(Context context) {
        this.context = context;
        this.alertDialogBuilderSupplier = new Supplier<AlertDialog.Builder>() {
                        @Override
                        public AlertDialog.Builder get() {
                            return new AlertDialog.Builder(context);
                        }
        };
    }

    IntentHandler(Context context, Supplier<AlertDialog.Builder> alertDialogBuilderSupplier) {
        this.context = context;
        this.alertDialogBuilderSupplier = alertDialogBuilderSupplier;
    }

    public void fireDirection(String address) {
        // The address is trimmed and then appended with URI encoding, like fireMap. The
        // prefix comes from AndroidPreferences.
        String url = getDirectionsIntentPrefix() + Uri.encode(address.trim());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Coordinates are appended as plain doubles without encoding, e.g. latitude 48.8584 and
     * longitude 2.2945 give the prefix followed by 48.8584,2.2945.
     */
    public void fireDirections(Location location) {
        String url = getDirectionsIntentPrefix() + location.getLatitude() + "," + location.getLongitude();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }



    public void firePhoneCall(String phoneNumber) {
        String url = DIALER_URI_PREFIX + phoneNumber.trim();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(url));
        // If canDialPhoneCalls returns false for this intent, nothing happens and the caller is
        // not told.
        if (CulturalInfoUtils.canDialPhoneCalls(context, intent)) {
            context.startActivity(intent);
        }
    }

    public void fireBrowser(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    public void fireYouTubeVideo(String videoId) {
        Log.i(TAG, "Playing video: " + videoId);
        Uri uri = Uri.parse(YOUTUBE_URI_PREFIX + videoId.trim());
        // setPackage limits resolution to the YouTube app, so startActivity throws
        // ActivityNotFoundException when that app is absent; the video id is trimmed but not
        // URI-encoded.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
            .setPackage(YOUTUBE_PACKAGE);
        intent.putExtra(FINISH_ON_ENDED_EXTRA_KEY, false);
        context.startActivity(intent);
    }

    /**
     * Starts Google Play at the details page of this app.
     */
    public void fireGooglePlayStore() {
        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
        playStoreIntent.setData(Uri.parse(GOOGLEPLAY_URI_PREFIX + context.getPackageName()));
        context.startActivity(playStoreIntent);
    }

    private String getDirectionsIntentPrefix() {
        AndroidPreferences preferences = AndroidPreferences.get(context);
        return preferences.getDirectionsIntentPrefix();
    }

    public void fireShare(Activity activity, ShareData shareData) {
        Preconditions.checkNotNull(activity);
        Preconditions.checkNotNull(shareData);
        if (shareData.isSharingPossible()) {
            // The title is HTML; Html.fromHtml parses it and toString keeps only the text,
            // dropping tags and formatting before it becomes the share subject.
            CharSequence chooserTitle = Html.fromHtml(shareData.getTitleHtml());
            fireShare(chooserTitle.toString(), shareData.getUrl());
        } else {
            ErrorDialogFragment.showErrorDialog(activity, R.string.cant_share);
        }
    }

    /**
     * Fire common share intent that will use the system bottom sheet for sharing.
     *
     * @param subject The subject of the content that will be shared.
     * @param url     The url of the shared content
     */
    public void fireShare(String subject, String url) {
        // Starts ACTION_SEND directly with the subject and the URL as plain text; the intent is
        // not wrapped in a chooser here.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
    }

    public void fireMap(String address) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String encodedAddress = Uri.encode(address);
        // A geo URI with 0,0 and a q parameter asks the map app to search for the encoded address
        // rather than open fixed coordinates; unlike fireDirection, this method does not trim the
        // address.
        intent.setData(Uri.parse("geo:0,0?q=" + encodedAddress));
        // Only start if some activity can handle the intent
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
