/*
 * Wraps a Metadata proto, optionally with extra labelled property groups. It exposes HTML strings
 * for title, date, description and creator, plus a TTS id, all read through PropertyUtil by fixed
 * hash keys. create builds the extra groups from the PropertyData entries that target assets.
 * Instances travel as Parcelables: the proto goes through the Parcelables helper and the groups as
 * a typed list. Equality and hashing use the metadata proto only.
 */
package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.apps.cultural.imported.GoogleSchema;
import com.google.android.apps.cultural.util.Parcelables;
import com.google.android.apps.cultural.util.PropertyUtil;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protos.micro.cultural;

import java.util.List;

/**
 * Holder for metadata info and extra metadata properties.
 */
public class MetadataData implements Parcelable {
    private static final String TAG = "ci.MetadataData";

    public static final Creator<MetadataData> CREATOR = new Creator<MetadataData>() {
        public MetadataData createFromParcel(Parcel source) {
            return new MetadataData(source);
        }

        public MetadataData[] newArray(int size) {
            return new MetadataData[size];
        }
    };

    private static final String CREATOR_REFINMENT = "creator.";

    private final cultural.Metadata metadata;
    private final List<MetadataPropertyData> extraMetadata;

    public MetadataData(cultural.Metadata metadata, List<MetadataPropertyData> extraMetadata) {
        this.metadata = metadata;
        this.extraMetadata = extraMetadata;
    }

    /**
     * Always assigns a fresh list, so after unparceling extraMetadata is never null, even if the
     * written object had none.
     */
    public MetadataData(Parcel source) {
        metadata = Parcelables.read(source, new cultural.Metadata());
        extraMetadata = Lists.newArrayList();
        source.readTypedList(extraMetadata, MetadataPropertyData.CREATOR);
    }

    /**
     * Leaves extraMetadata null; hasExtraMetadata and getCreatorHtml both treat null as having no
     * groups.
     */
    public MetadataData(cultural.Metadata metadata) {
        this.metadata = metadata;
        this.extraMetadata = null;
    }

    /**
     * Creates MetadataData with extra metadata taken from the properties that target assets.
     * @param metadata metadata proto
     * @param properties property descriptions to filter by the asset target
     * @return the new object
     */
    public static MetadataData create(cultural.Metadata metadata, List<PropertyData> properties) {
        // Only PropertyData entries with the ASSET target become extra groups, and groups with no
        // usable values are dropped inside createExtraMetadata.
        List<MetadataPropertyData> assetPropertyData = MetadataPropertyData.createExtraMetadata(
                metadata, properties, PropertyData.Target.ASSET);
        return new MetadataData(metadata, assetPropertyData);
    }

    public String getTitleHtml() {
        return PropertyUtil.getTextHtml(metadata, 3274819640417427471L);
    }

    /**
     * @deprecated Use {@link MetadataData#getDateHtml()}.
     * @return date HTML string.
     */
    @Deprecated
    public String getDateString() {
        return getDateHtml();
    }

    public String getDateHtml() {
        return PropertyUtil.getDateAsHtml(metadata, GoogleSchema.DISPLAY_DATE_HASH);
    }

    public String getDescriptionHtml() {
        return PropertyUtil.getTextHtml(metadata, 926347890406108465L);
    }

    public String getTtsDescription() {
        return PropertyUtil.getTtsId(metadata, 926347890406108465L);
    }

    /**
     * Joins the display HTML of the creator properties, skipping those whose display HTML is null
     * or empty; for creators "A" and "B" and separator ", " the result is "A, B". With no creators
     * and no fallback group the result is an empty string.
     */
    public String getCreatorHtml(String separator) {
        List<cultural.Property> unfilteredCreators = PropertyUtil.getPropertyListByHash(metadata,
                4900234587668871006L);
        Iterable<cultural.Property> filteredCreators = unfilteredCreators == null ? ImmutableList.<cultural.Property>of() :
                Iterables.filter(unfilteredCreators,
                        Predicates.not(PropertyUtil.IS_DISPLAY_HTML_NULL_OR_EMPTY));
        // Fall back to the first extra metadata group whose keys are creator refinements.
        if (Iterables.isEmpty(filteredCreators) && extraMetadata != null) {
            for (MetadataPropertyData propertyData: extraMetadata) {
                // Only the first property of each group is inspected; groups made by the
                // label-and-list constructor are never empty.
                if (propertyData.getProperties().get(0).getKey().startsWith(CREATOR_REFINMENT)) {
                    filteredCreators = propertyData.getProperties();
                    break;
                }
            }
        }

        return TextUtils.join(separator,
                Iterables.transform(filteredCreators, PropertyUtil.GET_DISPLAY_HTML_FUNCTION));
    }

    public List<MetadataPropertyData> getExtraMetadata() {
        return extraMetadata;
    }

    public boolean hasExtraMetadata() {
        return extraMetadata != null && !extraMetadata.isEmpty();
    }

    public ShareData getShareData() {
        return new ShareData(metadata);
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof MetadataData) {
            MetadataData thatMetadataDataa = (MetadataData) that;
            // extraMetadata is not compared, so two objects with the same proto but different
            // groups are equal.
            return Objects.equal(metadata, thatMetadataDataa.metadata);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(metadata);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: metadata first, then the typed list.
        Parcelables.write(dest, metadata);
        dest.writeTypedList(extraMetadata);
    }
}
