package com.google.android.libraries.location.beacon.visitor;

import com.google.android.libraries.location.beacon.shared.BeaconAttachment;
import com.google.android.libraries.location.beacon.shared.BeaconRange;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A filter describing what advertising Proximity Beacons the caller of
 * {@link ProximityClient#requestProximityUpdates} wants callbacks about.
 * Include the namespaced types for which you want notifications and, optionally, a range.
 * For example:
 * <pre>{@code
 *  ProximityFilter filter = ProximityFilter.newBuilder()
 *     .setNamespacedTypes(namespacedTypes)
 *     .setRange(range)
 *     .build();
 * }</pre>
 *
 * Note that both {@code namespacedTypes} and {@code range} are filters (and not settings).
 *
 * @see ProximityClient#requestProximityUpdates
 */
public class ProximityFilter {
  private final Set<BeaconAttachment.NamespacedType> namespacedTypes;
  private final BeaconRange.Range range;

  private ProximityFilter(Builder builder) {
    // Keeps a copy of the builder's set, so changes made through the builder after build() do not
    // show up in this filter.
    this.namespacedTypes =
        new HashSet<BeaconAttachment.NamespacedType>(builder.getNamespacedTypes());
    this.range = builder.getRange();
  }

  public Set<BeaconAttachment.NamespacedType> getNamespacedTypes() {
    // Returns a new immutable copy on every call. Callers cannot modify the filter through it.
    return ImmutableSet.copyOf(namespacedTypes);
  }

  public BeaconRange.Range getRange() {
    return range;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * ProximityFilter builder.
   */
  public static class Builder {
    private Set<BeaconAttachment.NamespacedType> namespacedTypes =
        new HashSet<BeaconAttachment.NamespacedType>();
    /**
     * Null means no range filtering. ProximityClient then leaves out the range extra.
     */
    private BeaconRange.Range range;

    public ProximityFilter build() {
      return new ProximityFilter(this);
    }

    /**
     * Replaces rather than adds. A null collection throws NullPointerException from addAll, after
     * the old set is already cleared.
     */
    public Builder setNamespacedTypes(Collection<BeaconAttachment.NamespacedType> namespacedTypes) {
      this.namespacedTypes.clear();
      this.namespacedTypes.addAll(namespacedTypes);
      return this;
    }

    public Builder addNamespacedType(BeaconAttachment.NamespacedType namespacedType) {
      this.namespacedTypes.add(namespacedType);
      return this;
    }

    /**
     * Returns the live set, so changes to it alter this builder.
     */
    public Set<BeaconAttachment.NamespacedType> getNamespacedTypes() {
      return namespacedTypes;
    }

    public Builder clearNamespacedTypes() {
      namespacedTypes.clear();
      return this;
    }

    public Builder setRange(BeaconRange.Range range) {
      this.range = range;
      return this;
    }

    public BeaconRange.Range getRange() {
      return range;
    }
  }
}
