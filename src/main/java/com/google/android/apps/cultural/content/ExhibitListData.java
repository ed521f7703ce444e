/*
 * Holds one page, or an accumulated set of pages, of exhibit list items, together with paging
 * tokens, a place name, a total count and an optional offline flag. Builder fills these either
 * from an online response or from serialized offline items. Offline items are sorted by a saved
 * response's exhibit order. Builder can then merge more pages or single items, deduplicating with
 * ImmutableSet while keeping first-seen order. The built object is immutable and parcels its
 * fields in a fixed order.
 */
package com.google.android.apps.cultural.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Contains the list of items of exhibits for the exhibit list view.
 */
public class ExhibitListData implements Parcelable {
    protected static final String TAG = "ci.ExhibitListData";

    private final List<ExhibitListItemData> items;
    private final byte[] prevToken;
    private final byte[] nextToken;
    private final String placeName;
    /**
     * -1 when no count is known.
     */
    private final int totalExhibitCount;
    /**
     * Absent when neither an online nor an offline source has been set.
     */
    private final Optional<Boolean> offline;

    /** Builds an exhibit list from an online response or from offline items. */
    public static class Builder {
        private List<ExhibitListItemData> items = ImmutableList.of();
        private byte[] prevToken = null;
        private byte[] nextToken = null;
        private String placeName;
        private int totalExhibitCount = -1;
        private Optional<Boolean> offline = Optional.absent();

        public Builder setOnlineResponse(cultural.mobile.GetExhibitListResponse response) {
            // ImmutableSet drops duplicate items but keeps first-occurrence order. Tokens, place
            // name and total are overwritten only when the response has them, so the total can
            // stay at -1.
            this.items = createItemListFromResponse(response);
            this.offline = Optional.of(false);

            if (response.hasPrevToken()) {
                this.prevToken = response.getPrevToken().toByteArray();
            }
            if (response.hasNextToken()) {
                this.nextToken = response.getNextToken().toByteArray();
            }
            if (response.hasPlaceName()) {
                this.placeName = response.getPlaceName();
            }
            if (response.hasTotalMatches()) {
                this.totalExhibitCount = response.getTotalMatches();
            }
            return this;
        }

        public Builder setOfflineItemsAndCalculateViewport(Iterable<byte[]> items, byte[] exhibitsOrder) {
            // Starting from allEqual and compounding gives the saved order. Because sortedCopy is
            // stable, items the order ranks equal keep their input order.
            Ordering<? super ExhibitListItemData> ordering = Ordering.allEqual();
            ordering = ordering.compound(createOrderingFromResponse(exhibitsOrder));
            Iterable<ExhibitListItemData> exhibits = Iterables.transform(items,
                    ExhibitListItemData.CREATE_OFFLINE_FROM_BYTE_ARRAY_FUNCTION);
            // Entries the conversion function turns into null are dropped before sorting, and the
            // total counts only the surviving items.
            this.items = ordering.sortedCopy(Iterables.filter(exhibits, Predicates.notNull()));

            this.totalExhibitCount = Iterables.size(this.items);
            this.nextToken = null;
            this.prevToken = null;
            this.offline = Optional.of(true);

            return this;
        }

        private static ImmutableList<ExhibitListItemData> createItemListFromResponse(
                cultural.mobile.GetExhibitListResponse response) {
            return ImmutableSet.copyOf(Iterables.transform(
                    response.getExhibitWithResourcesList(),
                    ExhibitListItemData.CREATE_ONLINE_FROM_PROTO_FUNCTION)).asList();
        }

        public Builder add(ExhibitListData exhibit) {
            // Appends the other page's items after the current ones, dropping any already present.
            this.items = ImmutableSet.copyOf(
                    ImmutableList.<ExhibitListItemData>builder()
                    .addAll(this.items)
                    .addAll(exhibit.items)
                    .build())
                    .asList();
            // nextToken and placeName come from the added page, while prevToken stays from the
            // first page.
            this.nextToken = exhibit.nextToken;
            this.placeName = exhibit.placeName;
            // Keeps the larger total, so an unknown -1 is replaced by any known count.
            if (exhibit.getTotalExhibitCount() > this.totalExhibitCount) {
                this.totalExhibitCount = exhibit.getTotalExhibitCount();
            }
            // An offline flag that is already set wins; otherwise the added page's flag is used.
            this.offline = this.offline.or(exhibit.offline);
            return this;
        }

        public Builder add(ExhibitListItemData exhibit) {
            int previousSize = this.items.size();
            this.items = ImmutableSet.copyOf(
                    ImmutableList.<ExhibitListItemData>builder()
                    .addAll(this.items)
                    .add(exhibit)
                    .build())
                    .asList();
            // The count changes only if the item was new. When the count was unknown it becomes
            // the list size, so a first add to an empty builder gives 1; otherwise it goes up by
            // one.
            if (this.items.size() > previousSize) {
                this.totalExhibitCount = this.totalExhibitCount < 0
                        ? this.items.size() : this.totalExhibitCount + 1;
            }
            return this;
        }

        public ExhibitListData build() {
            return new ExhibitListData(items, prevToken, nextToken, placeName, totalExhibitCount,
                    offline);
        }

        /** Ordering that follows the given order of known values, with unknown values last. */
        private static class ExplicitOrderingUnknownLast<T> extends Ordering<T> {
            // Function that returns the rank of a given element.
            final Function<T, Integer> rankFunction;

            public ExplicitOrderingUnknownLast(List<T> knownValuesInOrder) {
                // If a value appears twice, its later position overwrites the earlier rank.
                Map<T, Integer> rankMap = new HashMap<>();
                for (int i = 0; i < knownValuesInOrder.size(); i++) {
                    rankMap.put(knownValuesInOrder.get(i), i);
                }

                // Values not in the list get rank Integer.MAX_VALUE, which sorts them after every
                // known value.
                rankFunction = Functions.forMap(rankMap, Integer.MAX_VALUE);
            }

            @Override
            public int compare(T left, T right) {
                // With known values [a, b], a ranks 0 and b ranks 1, so a sorts before b; two
                // unknown values compare as equal.
                return rankFunction.apply(left) - rankFunction.apply(right);
            }
        }

        /** Returns a new order representation using the List exhibitIds order. */
        static Ordering<ExhibitListItemData> createOrderingFromResponse(byte[] response) {
            // A missing or unparseable order gives an ordering that treats all items as equal, so
            // the stable sort leaves the input order unchanged.
            if (response == null) {
                return Ordering.allEqual().nullsLast();
            }
            cultural.mobile.GetExhibitListResponse proto = new cultural.mobile.GetExhibitListResponse();
            try {
                proto.mergeFrom(response);
            } catch (InvalidProtocolBufferMicroException e) {
                Log.e(TAG, "Cannot parse response for order");
                return Ordering.allEqual().nullsLast();
            }
            // The ids come from the response's items after the same deduplication used for online
            // lists, and items are then ranked by their id.
            List<String> exhibitIds = Lists.transform(createItemListFromResponse(proto),
                    ExhibitListItemData.GET_ID_FUNCTION);

            return new ExplicitOrderingUnknownLast<>(exhibitIds).onResultOf(ExhibitListItemData.GET_ID_FUNCTION);
        }
    }

    private ExhibitListData(List<ExhibitListItemData> items, byte[] prevToken, byte[] nextToken,
            String placeName, int totalExhibitCount, Optional<Boolean> offline) {
        this.items = items;
        this.prevToken = prevToken;
        this.nextToken = nextToken;
        this.placeName = placeName;
        this.totalExhibitCount = totalExhibitCount;
        this.offline = offline;
    }

    public List<ExhibitListItemData> getItems() {
        return items;
    }

    public byte[] getNextToken() {
        return nextToken;
    }

    public boolean hasMoreExhibits() {
        return nextToken != null;
    }

    public int getTotalExhibitCount() {
        return totalExhibitCount;
    }

    public boolean isOffline() {
        // An absent flag reads as online.
        return offline.or(false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null tokens are allowed; createByteArray gives null back for them. The offline flag goes
        // through writeValue so that an absent flag survives as null.
        dest.writeTypedList(items);
        dest.writeByteArray(prevToken);
        dest.writeByteArray(nextToken);
        dest.writeString(placeName);
        dest.writeInt(totalExhibitCount);
        dest.writeValue(offline.orNull());
    }

    public static final Parcelable.Creator<ExhibitListData> CREATOR =
            new Parcelable.Creator<ExhibitListData>() {
        @Override
        public ExhibitListData createFromParcel(Parcel parcel) {
            List<ExhibitListItemData> items = new LinkedList<>();
            parcel.readTypedList(items, ExhibitListItemData.CREATOR);
            // Arguments are evaluated left to right, which keeps the reads in the same order as
            // writeToParcel.
            return new ExhibitListData(
                    ImmutableList.copyOf(items),
                    parcel.createByteArray(),
                    parcel.createByteArray(),
                    parcel.readString(),
                    parcel.readInt(),
                    Optional.fromNullable((Boolean) parcel.readValue(getClass().getClassLoader())));
        }

        @Override
        public ExhibitListData[] newArray(int size) {
            return new ExhibitListData[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Tokens are compared and hashed by content; the offline flag is not part of equality or
        // the hash.
        return this == o || o instanceof ExhibitListData
                && Objects.equal(this.items, ((ExhibitListData) o).items)
                && Arrays.equals(this.prevToken, ((ExhibitListData) o).prevToken)
                && Arrays.equals(this.nextToken, ((ExhibitListData) o).nextToken)
                && Objects.equal(this.placeName, ((ExhibitListData) o).placeName)
                && Objects.equal(this.totalExhibitCount, ((ExhibitListData) o).totalExhibitCount);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(items, Arrays.hashCode(prevToken), Arrays.hashCode(nextToken), placeName, totalExhibitCount);
    }

}
