/*
 * Groups the non-empty properties stored under one schema key of a Metadata proto with a display
 * label. createExtraMetadata turns a list of PropertyData descriptors into such groups for a given
 * target. Each group exposes its values as display HTML strings, joined HTML or link data. Groups
 * are Parcelables; because Property protos are not, writeToParcel wraps each one through
 * Parcelables and PROPERTY_CREATOR reads them back.
 */
package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.apps.cultural.util.Parcelables;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protos.micro.cultural;

import java.util.List;

/**
 * Metadata of a group of properties shown under a common label.
 */
public class MetadataPropertyData implements Parcelable {
    private static final String TAG = "ci.MetadataPropertyData";

    public static final Creator<MetadataPropertyData> CREATOR = new Creator<MetadataPropertyData>() {
        @Override
        public MetadataPropertyData createFromParcel(Parcel source) {
            return new MetadataPropertyData(source);
        }

        @Override
        public MetadataPropertyData[] newArray(int size) {
            return new MetadataPropertyData[size];
        }
    };

    /** Creator used to read Property protos from a parcel, one at a time. */
    public static final Creator<cultural.Property> PROPERTY_CREATOR = new Creator<cultural.Property>() {
        @Override
        public cultural.Property createFromParcel(Parcel source) {
            // Each call parses into a new proto, so unparceled list entries never share an
            // instance.
            cultural.Property property = new cultural.Property();
            return Parcelables.read(source, property);
        }

        @Override
        public cultural.Property[] newArray(int size) {
            return new cultural.Property[size];
        }
    };

    private final String label;
    private final List<cultural.Property> properties;

    /**
     * Constructs a new {@code MetadataPropertyData} with the label and list of fields.
     */
    public MetadataPropertyData(String label, Iterable<cultural.Property> filteredProperties) {
        this.label = label;
        // Copying once freezes the result of any lazy filter passed in. A null iterable throws
        // NullPointerException and an empty one throws IllegalArgumentException.
        this.properties = ImmutableList.copyOf(Preconditions.checkNotNull(filteredProperties));
        Preconditions.checkArgument(!this.properties.isEmpty(), "The list of properties cannot be empty");
    }

    public MetadataPropertyData(Parcel source) {
        label = source.readString();
        // The parcel path fills a mutable list first, because readTypedList adds into it, then
        // freezes it.
        List<cultural.Property> properties = Lists.newArrayList();
        source.readTypedList(properties, PROPERTY_CREATOR);
        this.properties = ImmutableList.copyOf(properties);
    }

    /**
     * Parses a list of {@code PropertyData} to generate a new list of {@code MetadataPropertyData}
     * for the properties with the given target.
     */
    public static List<MetadataPropertyData> createExtraMetadata(
            cultural.Metadata metadata, List<PropertyData> properties, PropertyData.Target target) {
        // Filter and transform are lazy views; nothing is evaluated until the copy below.
        Iterable<PropertyData> filteredPropertyDatas = Iterables.filter(properties, createPropertyPredicate(target));
        Iterable<MetadataPropertyData> metadataPropertyDatas = Iterables.transform(
                filteredPropertyDatas,
                createPropertyToPropertyDataFunction(metadata));

        // Entries for which the function returned null are removed before the copy, which is
        // required because ImmutableList rejects null elements. For example, three ASSET
        // descriptors where one has an empty label yield two groups.
        return ImmutableList.copyOf(Lists.newLinkedList(Iterables.filter(metadataPropertyDatas, Predicates.notNull())));
    }

    private static Function<PropertyData, MetadataPropertyData> createPropertyToPropertyDataFunction(
            final cultural.Metadata metadata) {
        return new Function<PropertyData, MetadataPropertyData>() {
            @Override
            public MetadataPropertyData apply(PropertyData propertyData) {
                // Stays null when the metadata has no properties for the key, the label is null or
                // empty, or every value has empty display HTML.
                MetadataPropertyData metadataPropertyData = null;
                List<cultural.Property> properties = PropertyUtil.getPropertyListByHash(
                        metadata, propertyData.getSchemaKeyHash());
                if (properties != null && !Strings.isNullOrEmpty(propertyData.getLabel())) {
                    Iterable<cultural.Property> filteredProperties = Iterables.filter(properties,
                            Predicates.not(PropertyUtil.IS_DISPLAY_HTML_NULL_OR_EMPTY));
                    // Checked here so the constructor's non-empty rule never throws for metadata
                    // that holds only blank values.
                    if (!Iterables.isEmpty(filteredProperties)) {
                        metadataPropertyData = new MetadataPropertyData(propertyData.getLabel(),
                                filteredProperties);
                    }
                }
                return metadataPropertyData;
            }
        };
    }

    private static Predicate<PropertyData> createPropertyPredicate(final PropertyData.Target target) {
        return new Predicate<PropertyData>() {
            @Override
            public boolean apply(PropertyData propertyData) {
                // Selection rests entirely on PropertyData.hasTarget.
                return propertyData.hasTarget(target);
            }
        };
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayHtmlJoinedBySeparator(String separator) {
        return TextUtils.join(separator, getDisplayHtmls());
    }

    public List<String> getDisplayHtmls() {
        // Lists.transform returns a live view that re-applies the function on each access rather
        // than a copy.
        return Lists.transform(properties, PropertyUtil.GET_DISPLAY_HTML_FUNCTION);
    }

    public List<PartnerLinkData> getLinkDatas() {
        return Lists.transform(properties,
                new Function<cultural.Property, PartnerLinkData>() {
                    @Override
                    public PartnerLinkData apply(cultural.Property property) {
                        // Each property must carry at least one link entry; only the first is used
                        // for the link text and URL.
                        cultural.LinkValue.Entry linkValue = property.getLink().getEntry(0);
                        return new PartnerLinkData(linkValue.getStr(), linkValue.getUrl());
                    }
                });
    }

    public List<cultural.Property> getProperties() {
        return properties;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        // Each Property is wrapped as a Parcelable for writeTypedList; the Parcel constructor
        // reads them back, in the same order after the label, with PROPERTY_CREATOR.
        dest.writeTypedList(Lists.transform(properties, Parcelables.CREATE_PARCELABLE_WRAPPER_FUNCTION));
    }
}
