package com.google.android.apps.cultural.util;

import com.google.android.apps.cultural.content.AssetDataGetter;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.VideoAssetData;

/** Computes the sequence size of the immersive view. */
public final class ImmersiveSequenceSizeHandler extends AssetDataGetter<Integer> {

    /**
     * A video and a pano each produce exactly one immersive item.
     */
    @Override
    public boolean handleVideo(VideoAssetData data) {
        // Produce a single video item
        setValue(1);
        return true;
    }


    @Override
    public boolean handlePano(PanoAssetData data) {
        // Produce a single pano item in the immersive mode
        setValue(1);
        return true;
    }


    /**
     * The size equals the number of immersive columns, so an empty column list yields 0.
     */
    @Override
    public boolean handleMicroscopeZoom(MicroscopeZoomAssetData data) {
        // Produce all the columns in the immersive mode
        setValue(data.getImmersiveColumns().size());
        return true;
    }
}
