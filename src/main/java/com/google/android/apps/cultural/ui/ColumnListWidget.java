/*
 * A slide-in side panel that holds a single-choice list of thumbnails and acts as the UI half of a
 * ThumbnailGalleryManager. setManager binds the manager, which can then call setExhibitData; that
 * call builds a ColumnAssetListItemAdapter from the exhibit, the current manager and a bitmap
 * getter. show marks and scrolls to the active cell, makes the panel visible and slides it in.
 * hide slides it out and sets it to GONE. setManager must come before setExhibitData, and
 * setExhibitData must come before show, because show casts the list's adapter.
 */
package com.google.android.apps.cultural.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.ThumbnailGalleryBitmapGetter;
import com.google.android.apps.cultural.ui.controller.ThumbnailGalleryManager;
import com.google.android.apps.cultural.util.CulturalBitmapFactory;

/**
 * Container for a manager panel with title thumbnail and listview
 * of manager items to switch to.
 */
public class ColumnListWidget extends FrameLayout implements ThumbnailGalleryManager.UI {
  private final ListView thumbnailList;
  private final LayoutInflater inflater;
  /**
   * Square bounds: the same dimension resource supplies both width and height. The manager reads
   * it through getThumbnailRect.
   */
  private final Rect thumbnailRect;
  private ThumbnailGalleryManager manager;
  
  public ColumnListWidget(Context context) {
    this(context, null);
  }

  public ColumnListWidget(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ColumnListWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Attaching to this FrameLayout makes the inflated children part of this view, which the
    // findViewById on the next lines relies on.
    LayoutInflater.from(context).inflate(R.layout.thumbnail_widget, this, true);
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    thumbnailList = (ListView) findViewById(R.id.asset_gallery);
    thumbnailList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    thumbnailRect = CulturalBitmapFactory.createRect(
    		getResources(), R.dimen.tour_stop_title_thumbnail_size, R.dimen.tour_stop_title_thumbnail_size);
  }
  
  public void setManager(ThumbnailGalleryManager manager) {
    this.manager = manager;
    // Binding lets the manager call back into this widget, for example through setExhibitData.
    manager.bindUI(this);
  }
  
  public void clearManager() {
    // Requires an earlier setManager; with no manager bound this dereferences null.
    manager.unbindUI();
    manager = null;
  }

  public void hide(boolean animate) {
    if (animate) {
      Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
      // The visibility change waits until the slide has finished, so the panel stays on screen
      // while it animates out.
      animation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // Only a VISIBLE panel is set to GONE; a panel that is already INVISIBLE keeps that
          // state.
          if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
          }
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
      });
      startAnimation(animation);
    } else {
      if (getVisibility() == View.VISIBLE) {
        setVisibility(View.GONE);
      }
    }
  }
  
  public void show(int activeCellPosition, boolean animate, Animation.AnimationListener listener) {
  	((ColumnAssetListItemAdapter)thumbnailList.getAdapter()).setSelectedItem(activeCellPosition);
  	thumbnailList.setSelection(activeCellPosition);

  	// Show if not visible
    if (getVisibility() != View.VISIBLE) {
      setVisibility(View.VISIBLE);
    }
    
    // Animate or else proceed
    if (animate) {
      // The caller's listener receives the slide's start and end callbacks directly.
      Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
      animation.setAnimationListener(listener);
      startAnimation(animation);
    } else {
      // Without animation the listener still gets start followed by end, with null for the
      // Animation. Listeners must therefore be non-null and must accept a null argument.
      listener.onAnimationStart(null);
      listener.onAnimationEnd(null);
    }
  }

  @Override
  public Rect getThumbnailRect() {
    return thumbnailRect;
  }
  
  @Override
  public void setExhibitData(ExhibitData tourData, ThumbnailGalleryBitmapGetter thumbnailBitmapGetter) {
  	// The adapter captures the manager bound at this moment, so a later setManager does not reach
  	// an adapter that already exists.
  	ColumnAssetListItemAdapter adapter = new ColumnAssetListItemAdapter(
  			tourData, manager, inflater, thumbnailBitmapGetter);
    thumbnailList.setAdapter(adapter);
    // Each new data set also installs a fresh click listener, which routes item clicks through
    // DelegateToListenerOnItemClickListener.
    thumbnailList.setOnItemClickListener(new DelegateToListenerOnItemClickListener());
  }
}
