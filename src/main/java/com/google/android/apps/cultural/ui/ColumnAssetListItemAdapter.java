/*
 * Adapts an exhibit's columns to gallery rows, with a credits row at position getExhibitSize() -
 * 1. getView reuses or inflates a row, keeps a ThumbnailViewHolder in its tag, then styles the
 * title, dividers, selection, thumbnail and audio/video badges. Each row's click logs an event,
 * asks the ThumbnailGalleryManager to show that page or the credits, and records the selected
 * position. Consecutive immersive microscope-zoom columns form an in-painting group, found through
 * the pager position's immersive offset. The styling helpers read the shared viewHolder field set
 * by the latest getView call.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.common.CulturalEasyTracker;
import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.AssetData;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.ThumbnailGalleryBitmapGetter;
import com.google.android.apps.cultural.content.VideoAssetData;
import com.google.android.apps.cultural.ui.controller.ThumbnailGalleryManager;
import com.google.common.util.concurrent.ListenableFuture;

public class ColumnAssetListItemAdapter extends BaseAdapter {
  private static final String TAG = "ci.ThumbnailGalleryAdapter";
  
  private final ExhibitData exhibitData;
  private final ThumbnailGalleryManager manager;
  private final LayoutInflater inflater;
  private final ThumbnailGalleryBitmapGetter thumbnailBitmapGetter;
  /**
   * Reassigned on every getView, and the styling helpers read it instead of taking it as a
   * parameter, so it must be set before any of them run.
   */
  private ThumbnailViewHolder viewHolder;
  
  /**
   * Position of the highlighted row. Click handlers update it without notifyDataSetChanged, so the
   * highlight moves only when rows rebind or setSelectedItem is called.
   */
  protected int selectedItem = 0;


  public ColumnAssetListItemAdapter(ExhibitData exhibitData,
      ThumbnailGalleryManager manager, LayoutInflater inflater,
      ThumbnailGalleryBitmapGetter bitmapGetter) {
    this.exhibitData = exhibitData;
    this.manager = manager;
    this.inflater = inflater;
    thumbnailBitmapGetter = bitmapGetter;
  }


  @Override
  public int getCount() {
    // The row count is whatever pagerToColumnIndex returns for the number of column entries; the
    // credits branch runs only if that count reaches getExhibitSize().
    return exhibitData.pagerToColumnIndex(exhibitData.getColumnData().size());
  }

  @Override
  public Object getItem(int index) {
    return exhibitData.getColumnDataForIndex(index);
  }

  @Override
  public long getItemId(int position) {
    // Every row returns id 0, so ids cannot tell rows apart.
    return 0;
  }
  
  /**
   * Rebinds every visible row so the old highlight is cleared and the new one is drawn.
   */
  public void setSelectedItem(int selectedItem) {
    this.selectedItem = selectedItem;
    notifyDataSetChanged();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewGroup assetRow = (ViewGroup) convertView; 
    // A recycled row already carries its holder in its tag, so the child lookups run only once per
    // inflated row.
    if (assetRow == null) {
      assetRow = (ViewGroup) inflater.inflate(R.layout.column_gallery_item, parent, false);
      viewHolder = new ThumbnailViewHolder(assetRow);
      assetRow.setTag(viewHolder);
    } else {
      viewHolder = (ThumbnailViewHolder) assetRow.getTag();
    }
    
    // The credits row hides the badges, thumbnail and summary and shows the section separator, so
    // it looks like a section header.
    if (position == exhibitData.getExhibitSize() - 1) {
      styleCreditsTitle(position);
      viewHolder.audio.setVisibility(View.GONE);
      viewHolder.video.setVisibility(View.GONE);
      viewHolder.image.setVisibility(View.GONE);
      viewHolder.sectionSeparator.setVisibility(View.VISIBLE);
      viewHolder.panelSeparator.setVisibility(View.GONE);
      viewHolder.inPaintingSummary.setVisibility(View.GONE);
      assetRow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          CulturalEasyTracker.getInstance().logEvent(73);
          manager.showCredits();
          selectedItem = position;
        }});
      styleCreditsSelection();
    } else {
      // Every position other than credits is cast to AssetColumnData; any other column type would
      // throw ClassCastException here.
      final AssetColumnData data =
          (AssetColumnData) exhibitData.getColumnDataForIndex(position);
      styleTitle(position, data);
      styleDivider(viewHolder, position, data);
      styleSelection(position, data.isImmersive());
      prepareThumbnail(viewHolder.image, data);
      viewHolder.audio.setVisibility(data.hasAudio() ? View.VISIBLE : View.GONE);
      // The video badge appears for a column with a YouTube id or one whose asset is a
      // VideoAssetData.
      viewHolder.video.setVisibility(
          data.hasYoutubeId() || data.getAssetData() instanceof VideoAssetData
              ? View.VISIBLE
              : View.GONE);
      assetRow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        // Section-header columns log a different event number than plain columns, and both include
        // the resource key and position.
        CulturalEasyTracker.getInstance().logEvent(data.getSectionData() == null ? 15 : 16,
            data.getResourceKey(), position);
          manager.showPageForColumn(position);
          selectedItem = position;
        }
      });
    }
    return assetRow;
  }


  /**
   * Worked cases: a plain row 0 hides all three dividers. The first row of a three-row painting
   * group shows the summary, plus the panel separator unless it is row 0. Middle rows show
   * nothing. The last row, like a one-row group, falls through to show the section separator for a
   * section header, or else the panel separator.
   */
  private void styleDivider(ThumbnailViewHolder viewHolder, int position,
      AssetColumnData data) {
    boolean isFirst = (position == 0);
    boolean isSectionHeader = (data.getSectionData() != null);
    boolean isInpainting = isInPainting(data);
    boolean isLastInPainting = isInpainting && isLastInPaintingIfInPainting(position);
    boolean isFirstInPainting = isInpainting && isFirstInPaintingIfInPainting(position);
    if (isFirst && !isFirstInPainting) {
      viewHolder.inPaintingSummary.setVisibility(View.GONE);
      viewHolder.sectionSeparator.setVisibility(View.GONE);
      viewHolder.panelSeparator.setVisibility(View.GONE);
    } else {
      if (isFirstInPainting && !isLastInPainting) {
        viewHolder.inPaintingSummary.setVisibility(View.VISIBLE);
        viewHolder.sectionSeparator.setVisibility(View.GONE);
        viewHolder.panelSeparator.setVisibility(isFirst ? View.GONE : View.VISIBLE);
      } else {
        if (isInpainting && !isLastInPainting) {
          viewHolder.inPaintingSummary.setVisibility(View.GONE);
          viewHolder.sectionSeparator.setVisibility(View.GONE);
          viewHolder.panelSeparator.setVisibility(View.GONE);
        } else {
          if (isSectionHeader) {
            viewHolder.inPaintingSummary.setVisibility(View.GONE);
            viewHolder.sectionSeparator.setVisibility(View.VISIBLE);
            viewHolder.panelSeparator.setVisibility(View.GONE);
          } else {
            viewHolder.inPaintingSummary.setVisibility(View.GONE);
            viewHolder.sectionSeparator.setVisibility(View.GONE);
            viewHolder.panelSeparator.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  /**
   * An immersive offset of 0 at this position means the column starts an in-painting run.
   */
  private boolean isFirstInPaintingIfInPainting(int position) {
    return (exhibitData.columnIndexToPagerPosition(position).getImmersiveOffset() == 0);
  }

  /**
   * Looks one position ahead: an offset of 0 there means the next column starts a new run, so this
   * column ends the current one.
   */
  private boolean isLastInPaintingIfInPainting(int position) {
    return (exhibitData.columnIndexToPagerPosition(position + 1).getImmersiveOffset() == 0);
  }

  private boolean isInPainting(AssetColumnData data) {
    return data.getAssetData() instanceof MicroscopeZoomAssetData && data.isImmersive();
  }

  /**
   * The credits row never uses the diamond indicator.
   */
  private void styleCreditsSelection() {
    styleSelection(exhibitData.getExhibitSize() - 1, false);
  }

  /**
   * The indicator shape follows the isInpainting flag, which asset rows pass as
   * data.isImmersive(). Selected rows get a grey 300 background and black badges; other rows have
   * their background cleared and grey badges.
   */
  private void styleSelection(int position, boolean isInpainting) {
    if (selectedItem == position) {
      viewHolder.columnIndicator.setImageResource(isInpainting
          ? R.drawable.ic_col_diamond_current
          : R.drawable.ic_col_current);
      viewHolder.titleArea.setBackgroundColor(viewHolder.titleArea.getResources().getColor(
          R.color.quantum_grey_300));
      viewHolder.audio.setImageResource(R.drawable.ic_headset_black_18dp);
      viewHolder.video.setImageResource(R.drawable.ic_video_youtube_black_18dp);
    } else {
      viewHolder.columnIndicator.setImageResource(isInpainting
          ? R.drawable.ic_col_diamond_unselected
          : R.drawable.ic_col_unselected);
      viewHolder.titleArea.setBackgroundResource(0);
      viewHolder.audio.setImageResource(R.drawable.ic_headset_grey600_18dp);
      viewHolder.video.setImageResource(R.drawable.ic_video_youtube_grey600_18dp);
    }
  }

  /**
   * The credits title is styled as a section header, so it is upper-cased and given a left indent
   * only when selected.
   */
  private void styleCreditsTitle(int position) {
    CharSequence title =
        viewHolder.title.getResources().getString(R.string.credits_header);
    styleTitle(viewHolder.title, viewHolder.inPaintingSummary,
        viewHolder.titleArea, title, true, false, false,
        selectedItem == position);
  }

  /**
   * A group that is both first and last has one column; that column keeps its own title instead of
   * the generic detail label.
   */
  private void styleTitle(int position, final AssetColumnData data) {
    CharSequence title =
        data.getMetadataData().getTitleHtml().toString();
    boolean inPainting = isInPainting(data);
    styleTitle(viewHolder.title, viewHolder.inPaintingSummary,
        viewHolder.titleArea, title, data.getSectionData() != null,
        inPainting, inPainting && isFirstInPaintingIfInPainting(position)
            && isLastInPaintingIfInPainting(position), selectedItem == position);
  }


  /**
   * Section headers are upper-cased, use the Title style and stay black. Other rows show either
   * the detail label or their title, turn grey 700 when unselected, and always get the unit_double
   * left indent. The selected row is bold either way.
   */
  private void styleTitle(TextView title, TextView inPaintingSummary, View titleArea,
      CharSequence titleText, boolean isSectionHeader, boolean isInPainting,
      boolean isOnlyThumbnailInPainting, boolean isSelectedItem) {
    Context context = title.getContext();
    Resources r = context.getResources();
    int selectedColor = context.getResources().getColor(android.R.color.black);
    // Section headers stay black even when not selected.
    int unselectedColor = selectedColor;

    if (isSectionHeader) {
      // toUpperCase() with no argument uses the default locale.
      title.setText(titleText.toString().toUpperCase());
      title.setTextAppearance(context, R.style.QuantumTitle);
      titleArea.setPadding(isSelectedItem ? r.getDimensionPixelOffset(
          R.dimen.unit_double) : 0, titleArea.getPaddingTop(), titleArea.getPaddingRight(),
          titleArea.getPaddingBottom());
    } else {
      if (isInPainting && !isOnlyThumbnailInPainting) {
        title.setText(r.getString(R.string.detail));
        title.setTextAppearance(context, R.style.QuantumCaption);
      } else {
        title.setText(titleText);
        title.setTextAppearance(context, R.style.QuantumBody1);
      }
      unselectedColor = r.getColor(R.color.quantum_grey_700);
      titleArea.setPadding(r.getDimensionPixelOffset(R.dimen.unit_double),
          titleArea.getPaddingTop(), titleArea.getPaddingRight(), titleArea.getPaddingBottom());
    }
    title.setTypeface(null, isSelectedItem ? Typeface.BOLD : Typeface.NORMAL);
    title.setTextColor(isSelectedItem ? selectedColor : unselectedColor);
    
    // The summary always gets the real title, even while hidden, so an in-painting group's first
    // row can show the title above its detail rows.
    inPaintingSummary.setText(titleText);
  }


  private void prepareThumbnail(final FutureImageView view,
      AssetColumnData cellData) {
    // Section headers have no thumbnail.
    if (cellData.getSectionData() != null) {
      view.setVisibility(View.GONE);
    } else {
      view.setVisibility(View.VISIBLE);

      // A new getter and bitmap future are created on every bind, before dispatching on the asset
      // type.
      ThumbnailGalleryBitmapGetter.Getter getter =
          thumbnailBitmapGetter.newGetter();
      final ListenableFuture<Bitmap> future =
          getter.get(cellData.getAssetData());
      AssetData assetData = cellData.getAssetData();
      // Video, pano and microscope-zoom assets each hand the same future to the image view; these
      // are the only cases this handler overrides.
      assetData.handle(new AssetData.Handler() {
        @Override
        public boolean handleVideo(VideoAssetData videoAssetData) {
          view.setBitmap(future);
          return true;
        }

        @Override
        public boolean handlePano(PanoAssetData panoAssetData) {
          view.setBitmap(future);
          return true;
        }
        @Override
        public boolean handleMicroscopeZoom(MicroscopeZoomAssetData assetData) {
          view.setBitmap(future);
          return true;
        }
      });
    }
  }

  /**
   * Caches the child views of one row, found once when the row is inflated and then reused through
   * the row's tag.
   */
  private static class ThumbnailViewHolder {
    private final FutureImageView image;
    private final View titleArea;
    private final TextView title;
    private final ImageView audio;
    private final ImageView video;
    private final ImageView columnIndicator;
    private final View panelSeparator;
    private final View sectionSeparator;
    private final TextView inPaintingSummary;

    public ThumbnailViewHolder(View v) {
      image = (FutureImageView) v.findViewById(R.id.image);
      titleArea = v.findViewById(R.id.title_area);
      title = (TextView) v.findViewById(R.id.asset_title);
      audio = (ImageView) v.findViewById(R.id.audio);
      video = (ImageView) v.findViewById(R.id.video);
      columnIndicator = (ImageView) v.findViewById(R.id.column_indicator);
      panelSeparator = v.findViewById(R.id.panel_separator);
      sectionSeparator = v.findViewById(R.id.section_separator);
      inPaintingSummary = (TextView) v.findViewById(R.id.inpainting_summary);
    }
  }
}
