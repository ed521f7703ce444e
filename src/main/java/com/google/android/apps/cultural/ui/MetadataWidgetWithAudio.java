/*
 * Extends the metadata widget with an audio/video list and a caption section, using its own
 * layout. updateCellMetadata fills the sections in this order: title, audio, caption, description,
 * then more details. The separator shows when the caption or description is visible, or when the
 * title is visible without the audio section. setManager binds this view to a MetadataManager,
 * which is handed to the audio rows as they are built; clearManager unbinds it.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.MetadataData;
import com.google.android.apps.cultural.ui.controller.MetadataManager;
import com.google.android.apps.cultural.util.IntentHandler;

/**
 * {@link MetadataWidget} that handles audio and captions.
 */
public class MetadataWidgetWithAudio extends MetadataWidget implements MetadataManager.UI {

    private static final String TAG = "ci.MetadataWidget";

    private static final boolean DEBUG = false;

    private MetadataManager manager;
    private MultimediaCaptionViewBuilder multimediaCaptionViewBuilder;

    public MetadataWidgetWithAudio(Context context) {
        super(context);
    }

    public MetadataWidgetWithAudio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetadataWidgetWithAudio(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        TextView description = (TextView) findViewById(R.id.description_text);
        // The link movement method makes links in the description respond to taps.
        description.setMovementMethod(LinkMovementMethod.getInstance());
        this.multimediaCaptionViewBuilder =
                new MultimediaCaptionViewBuilder(LayoutInflater.from(context),
                        new IntentHandler(context));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.metadata_with_audio_content;
    }

    /**
     * Update the views corresponding to the title and audio
     */
    @Override
    public void updateCellMetadata(AssetColumnData cellData) {
        if (cellData != null) {
            LayoutInflater li =
                    (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            MetadataData metadata = cellData.getMetadataData();
            boolean needToShowSeparator = false;
            needToShowSeparator = updateTitleSection(cellData.getMetadataData())
                    || needToShowSeparator;
            // A visible audio section drops the separator requested by the title section
            needToShowSeparator = !updateAudioSection(cellData) && needToShowSeparator;

            CharSequence captionTextSpan = Html.fromHtml(cellData.getCaptionHtml());
            // Worked case: title true and audio true give false, then a non-empty caption sets the
            // flag back to true. updateCaptionSection and setupDescription sit on the left, so
            // they always run.
            needToShowSeparator = updateCaptionSection(captionTextSpan) || needToShowSeparator;
            needToShowSeparator = setupDescription(metadata) || needToShowSeparator;

            // If we are displaying the caption or description section,
            // or the title section without the audio section,
            // then show the separator
            showSeparator(this, needToShowSeparator);

            setupMoreDetails(li, metadata);
        }
    }

    private boolean updateAudioSection(AssetColumnData cellData) {
        boolean needToShowSeparator = false;
        View audioLayout = findViewById(R.id.audio_section);
        // The builder and the list are both cleared before refilling, so views from the previous
        // cell are dropped.
        multimediaCaptionViewBuilder.clear();

        ViewGroup parent = (ViewGroup) audioLayout.findViewById(R.id.audio_cell_list);
        parent.removeAllViews();

        if (cellData.hasAudio()) {
            // Audio rows receive the manager reference held at this moment.
            multimediaCaptionViewBuilder.addAudioCaptionViews(cellData.getAudioList(), parent,
                    manager);
            needToShowSeparator = true;
        }
        if (cellData.hasYoutubeId()) {
            needToShowSeparator = true;
            // The last argument tells the builder whether audio rows were already added to the
            // same list.
            multimediaCaptionViewBuilder.addVideoCaptionView(cellData.getYoutubeVideoData(), parent,
                    cellData.hasAudio());
        }
        if (needToShowSeparator) {
            audioLayout.setVisibility(View.VISIBLE);
        } else {
            audioLayout.setVisibility(View.GONE);
        }
        return needToShowSeparator;
    }

    private boolean updateCaptionSection(CharSequence captionTextSpan) {
        boolean needToShowSeparator = false;
        TextView captionBody = (TextView) findViewById(R.id.asset_caption_body);
        // Emptiness is tested on the parsed caption, so null or zero-length text hides the caption
        // view.
        if (!TextUtils.isEmpty(captionTextSpan)) {
            captionBody.setText(captionTextSpan);
            captionBody.setVisibility(View.VISIBLE);
            needToShowSeparator = true;
        } else {
            captionBody.setVisibility(View.GONE);
        }
        return needToShowSeparator;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public void setManager(MetadataManager manager) {
        // The manager is stored before binding; clearManager dereferences it, so clearManager must
        // come after setManager.
        this.manager = manager;
        manager.bindUI(this);
    }

    @Override
    public void clearManager() {
        manager.unbindUI();
        manager = null;
    }

    @Override
    public void showFullScreenAssetInfo(AssetColumnData assetColumn, int positionInImmersiveModeWav) {
        // This widget doesn't support showing full-screen asset info, and this call always throws.
        throw new UnsupportedOperationException();
    }
}
