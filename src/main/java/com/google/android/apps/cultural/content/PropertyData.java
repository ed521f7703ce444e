package com.google.android.apps.cultural.content;

import com.google.android.apps.cultural.imported.GoogleSchema;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.collect.ImmutableSet;
import com.google.protos.micro.cultural;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;

/**
 * A metadata property that the exhibit's schema gives a display name: its label, its schema key
 * and where it is shown.
 */
public class PropertyData {

  /** Where a property is shown among the extra metadata. */
  public enum Target {
    ASSET,
    ENTITY
  }

  /** Title, description, creator and date, which the asset view shows in their own places. */
  public static final Set<Long> EXCLUDED_PROPERTIES_FOR_ASSET = ImmutableSet.of(
      GoogleSchema.TITLE_HASH, GoogleSchema.DESCRIPTION_HASH, GoogleSchema.CREATOR_HASH,
      GoogleSchema.DISPLAY_DATE_HASH);

  /** Title and description, which the entity view shows in their own places. */
  public static final Set<Long> EXCLUDED_PROPERTIES_FOR_ENTITY = ImmutableSet.of(
      GoogleSchema.TITLE_HASH, GoogleSchema.DESCRIPTION_HASH);

  /** Higher display scores first. */
  public static final Comparator<PropertyData> DISPLAY_SCORE_COMPARATOR =
      new Comparator<PropertyData>() {
        @Override
        public int compare(PropertyData lhs, PropertyData rhs) {
          return Integer.compare(rhs.displayScore, lhs.displayScore);
        }
      };

  private final long schemaKeyHash;
  private final String label;
  private final int displayScore;
  private final EnumSet<Target> targets;

  public PropertyData(cultural.Schema.PropertySpec spec, EnumSet<Target> targets) {
    this.schemaKeyHash = spec.getSchemaKeyHash();
    this.label = PropertyUtil.getTextFromTextValue(spec.getDisplayName());
    this.displayScore = spec.getDisplayScore();
    this.targets = EnumSet.copyOf(targets);
  }

  public long getSchemaKeyHash() {
    return schemaKeyHash;
  }

  public String getLabel() {
    return label;
  }

  public boolean hasTarget(Target target) {
    return targets.contains(target);
  }
}
