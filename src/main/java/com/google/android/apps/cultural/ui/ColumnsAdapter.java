/*
 * Feeds a ViewPager with one fragment per exhibit column, choosing the fragment type from the
 * column's data. Immersive asset columns are passed to ImmersiveFragmentBuilder, which picks a
 * fragment by asset kind. Other asset columns become asset or section fragments, and everything
 * else must be credits. activeFragments maps pager positions to live fragments: instantiateItem
 * adds an entry, destroyItem removes it, and getItem reuses a fragment found there. The set of
 * live positions also tells a new in-painting immersive fragment whether it is being reached from
 * earlier or later pages.
 */
package com.google.android.apps.cultural.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.google.android.apps.cultural.content.AssetColumnData;
import com.google.android.apps.cultural.content.AssetDataGetter;
import com.google.android.apps.cultural.content.ColumnData;
import com.google.android.apps.cultural.content.CreditsColumnData;
import com.google.android.apps.cultural.content.ExhibitData;
import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.PanoAssetData;
import com.google.android.apps.cultural.content.VideoAssetData;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ColumnsAdapter extends FragmentStatePagerAdapter {
  /**
   * The bundle is the same object that getItem later sets as the fragment's arguments, so keys
   * added here reach the fragment.
   */
  private static class ImmersiveFragmentBuilder extends AssetDataGetter<ExhibitColumnFragment<?>> {

    private final Bundle bundle;
    private final int position;
    private final Set<Integer> existingPositions;

    private ImmersiveFragmentBuilder(
        Bundle bundle, int position, Set<Integer> existingPositions) {
      this.bundle = bundle;
      this.position = position;
      this.existingPositions = existingPositions;
    }

    @Override
    public boolean handlePano(PanoAssetData assetData) {
      setValue(new ImmersiveFragment());
      return true;
    }

    @Override
    public boolean handleMicroscopeZoom(MicroscopeZoomAssetData assetData) {
      setValue(new InPaintingImmersiveFragment());
      // When the new position lies before every live page, the fragment starts at the last
      // immersive column. When it lies after every live page, it starts at 0. With no live pages,
      // or a position between them, no key is written. For example, with live pages {4, 5},
      // position 3 gets size - 1.
      if (!existingPositions.isEmpty()) {
        if (position < Ordering.<Integer>natural().min(existingPositions)) {
          bundle.putInt("inPaintingImmersivePosition", assetData.getImmersiveColumns().size() - 1);
        } else if (position > Ordering.<Integer>natural().max(existingPositions)) {
          bundle.putInt("inPaintingImmersivePosition", 0);
        }
      }
      return true;
    }

    @Override
    public boolean handleVideo(VideoAssetData assetData) {
      setValue(new ImmersiveVideoFragment());
      return true;
    }

    public static ExhibitColumnFragment<?> build(int position, AssetColumnData pageData,
        Set<Integer> existingPositions, Bundle bundle) {
      ImmersiveFragmentBuilder builder = new ImmersiveFragmentBuilder(bundle, position,
          existingPositions);
      // pageData must be non-null; checkNotNull throws otherwise.
      return builder.get(Preconditions.checkNotNull(pageData).getAssetData());
    }
  }
  private static final String TAG = "ci." + ColumnsAdapter.class.getSimpleName();
  private static final boolean DEBUG = false;
  private final List<? extends ColumnData> exhibitPageDatas;
  private final Map<Integer, ExhibitColumnFragment<?>> activeFragments = Maps.newHashMap();
  private ExhibitData exhibitData;


  public ColumnsAdapter(FragmentManager fm, ExhibitData exhibitData) {
    super(fm);
    this.exhibitData = exhibitData;
    exhibitPageDatas = exhibitData.getColumnData();
  }

  @Override
  public int getCount() {
    return exhibitPageDatas.size();
  }

  @Override
  public Fragment getItem(int position) {
    // A fragment that is already live is returned as it is, without new arguments.
    ExhibitColumnFragment<?> fragment = activeFragments.get(position);
    if (fragment == null) {

      ColumnData pageData = exhibitPageDatas.get(position);
      Bundle bundle = new Bundle();

      // Stores the column index translated from the pager position, not the pager position itself.
      bundle.putInt("column-position", exhibitData.pagerToColumnIndex(position));
      if (pageData instanceof AssetColumnData) {
        AssetColumnData assetColumnData = (AssetColumnData) pageData;
        if (assetColumnData.isImmersive()) {
          fragment = ImmersiveFragmentBuilder.build(position, assetColumnData,
              activeFragments.keySet(), bundle);
        } else if (assetColumnData.getSectionData() == null) {
          fragment = new AssetFragment();
        } else {
          fragment = new SectionFragment();
        }
      } else {
        // Any column that is not an asset column must be credits; anything else throws
        // IllegalArgumentException.
        Preconditions.checkArgument(pageData instanceof CreditsColumnData);
        fragment = new TourCreditsFragment();
      }
      fragment.setArguments(bundle);
    }
    return fragment;
  }

  public ExhibitColumnFragment<?> getFragmentIfAlreadyCreated(int position) {
    return activeFragments.get(position);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // Removed before the superclass tears the page down, so the map holds only pages that are
    // still attached.
    activeFragments.remove(position);
    super.destroyItem(container, position, object);
  }
  
  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    ExhibitColumnFragment<?> fragment =
        (ExhibitColumnFragment<?>) super.instantiateItem(container, position);
    activeFragments.put(position, fragment);
    return fragment;
  }
}
