/*
 * Holds a credits column's HTML and share data under a required resource key.
 */
package com.google.android.apps.cultural.content;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class CreditsColumnData
implements ColumnData {
    private final ResourceKey resourceKey;
    private final String creditsHtml;
    private final ShareData shareData;

    public CreditsColumnData(ResourceKey resourceKey, String creditsHtml, ShareData shareData) {
        this.resourceKey = Preconditions.checkNotNull(resourceKey);
        this.creditsHtml = creditsHtml;
        this.shareData = shareData;
    }

    @Override
    public ResourceKey getResourceKey() {
        return this.resourceKey;
    }

    public String getCreditsHtml() {
        return this.creditsHtml;
    }

    @Override
    public ShareData getShareData() {
        return this.shareData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof CreditsColumnData) {
            CreditsColumnData other = (CreditsColumnData)o;
            // The resource key is left out of equals and hashCode, so credits columns with the
            // same HTML and share data compare equal even under different keys.
            return Objects.equal(this.creditsHtml, other.creditsHtml) && Objects.equal(this.shareData, other.shareData);
        }
        return false;
    }

    public int hashCode() {
        return Objects.hashCode(this.creditsHtml, this.shareData);
    }
}
