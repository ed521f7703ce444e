/*
 * Describes one resource entry, identified by exhibit id, exhibit hash, locale and id, along with
 * its source type, optional payload bytes, optional priority and max age. The four constructors
 * differ only in whether a max age (otherwise -1) and a priority (otherwise null) are supplied.
 * The is* predicates classify the entry by comparing id and/or exhibitId with fixed names from
 * ResourceNameBuilder. Equality and hashing use only the four identifying strings, so two entries
 * that differ only in type, bytes, priority or max age count as the same key.
 */
package com.google.android.apps.cultural.content.sourcer;

import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.util.execution.Prioritized;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

/** Class describing an entry in a Sourcer. */
public class SourceEntry {
  /** Types of sources. */
  public enum Type {
    /**
     * Each constant carries a one-letter id, exposed through getId.
     */
    DATA("d"),
    NETWORK_REQUEST("n"),
    PANO_RENDERER_REQUEST("p");

    private final String id;

    Type(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }

  public final Type type;
  public final String exhibitId;
  public final String exhibitHash;
  public final String locale;
  public final String id;
  public final byte[] bytes;
  /**
   * Null when the constructor was given no priority; NetworkSourcer then falls back to its own
   * default priority.
   */
  public final Prioritized.Priority priority;

  /** Max acceptable age of the resource, in seconds; -1 when not set. */
  public final int maxAgeSeconds;

  public SourceEntry(
      String exhibitId, String exhibitHash, String locale, String id, Type type, byte[] bytes) {
    this.exhibitId = exhibitId;
    this.exhibitHash = exhibitHash;
    this.locale = locale;
    this.id = id;
    this.type = type;
    // Without a max age argument the field holds -1, meaning no limit is set; priority is left
    // null.
    this.maxAgeSeconds = -1;
    this.bytes = bytes;
    this.priority = null;
  }

  public SourceEntry(
      String exhibitId,
      String exhibitHash,
      String locale,
      String id,
      Type type,
      byte[] bytes,
      Prioritized.Priority priority) {
    this.exhibitId = exhibitId;
    this.exhibitHash = exhibitHash;
    this.locale = locale;
    this.id = id;
    this.type = type;
    this.maxAgeSeconds = -1;
    this.bytes = bytes;
    // Same as the first constructor, except that the caller supplies the priority.
    this.priority = priority;
  }

  public SourceEntry(
      String exhibitId,
      String exhibitHash,
      String locale,
      String id,
      Type type,
      int maxAgeSeconds,
      byte[] bytes) {
    this.exhibitId = exhibitId;
    this.exhibitHash = exhibitHash;
    this.locale = locale;
    this.id = id;
    this.type = type;
    // The caller supplies the max age, and priority stays null.
    this.maxAgeSeconds = maxAgeSeconds;
    this.bytes = bytes;
    this.priority = null;
  }

  public SourceEntry(
      String exhibitId,
      String exhibitHash,
      String locale,
      String id,
      Type type,
      int maxAgeSeconds,
      byte[] bytes,
      Prioritized.Priority priority) {
    this.exhibitId = exhibitId;
    this.exhibitHash = exhibitHash;
    this.locale = locale;
    this.id = id;
    this.type = type;
    this.maxAgeSeconds = maxAgeSeconds;
    this.bytes = bytes;
    this.priority = priority;
  }

  /** Whether this is the exhibit-with-resources entry. */
  public boolean isExhibitWithResources() {
    // The call runs equals on the constant name, so a null id gives false rather than a
    // NullPointerException; the other name checks below behave the same way.
    return ResourceNameBuilder.getExhibitWithResourcesName().equals(id);
  }

  /** Whether this is the my-exhibit-with-resources entry. */
  public boolean isMyExhibitWithResources() {
    return ResourceNameBuilder.getMyExhibitWithResourcesName().equals(id);
  }

  /** Whether this is part of an exhibit. */
  public boolean isPartOfExhibit() {
    // An entry belongs to an exhibit only when exhibitId is neither null nor empty.
    return !Strings.isNullOrEmpty(exhibitId);
  }

  /** Whether this is the list of exhibits. */
  public boolean isExhibitList() {
    // Both fields must equal "exhibit_list", e.g. exhibitId "exhibit_list" with id "exhibit_list";
    // a matching id alone is not enough.
    return ResourceNameBuilder.getExhibitListName().equals(exhibitId)
        && ResourceNameBuilder.getExhibitListName().equals(id);
  }

  /** Whether this is the list order. */
  public boolean isExhibitListOrder() {
    // Only exhibitId is checked here, so any id under the list-order exhibit matches.
    return ResourceNameBuilder.getExhibitListOrderName().equals(exhibitId);
  }

  /** Whether this is the precache-exhibits entry. */
  public boolean isPrecacheExhibit() {
    return ResourceNameBuilder.getPrecacheExhibitsName().equals(id);
  }

  /** Whether this is the exhibit-status entry. */
  public boolean isExhibitStatus() {
    return ResourceNameBuilder.getExhibitStatusName().equals(id);
  }

  /** Whether this is the list of the installed exhibits. */
  public boolean isMyExhibits() {
    return ResourceNameBuilder.getMyExhibitsName().equals(exhibitId)
        && ResourceNameBuilder.getMyExhibitsName().equals(id);
  }

  /** Whether this is partner data or not. */
  public boolean isPartnerData() {
    // Partner data must have no exhibit (null or empty exhibitId) and an id equal to
    // "partner_data".
    return Strings.isNullOrEmpty(exhibitId)
        && ResourceNameBuilder.getDynamicPartnerDataName().equals(id);
  }

  /** Whether this is microscope parameters or not. */
  public boolean isMicroscopeParemeters() {
    return Strings.isNullOrEmpty(exhibitId)
        && ResourceNameBuilder.getMicroscopeParametersName().equals(id);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal entries always hash alike, whatever
    // their type, bytes, priority or max age.
    return Objects.hashCode(exhibitId, exhibitHash, locale, id);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact same runtime class, so a subclass instance never equals a plain
    // SourceEntry.
    if (getClass() != obj.getClass()) {
      return false;
    }
    SourceEntry other = (SourceEntry) obj;
    if (!Objects.equal(exhibitId, other.exhibitId)) {
      return false;
    }
    if (!Objects.equal(exhibitHash, other.exhibitHash)) {
      return false;
    }
    if (!Objects.equal(locale, other.locale)) {
      return false;
    }
    return Objects.equal(id, other.id);
  }

  @Override
  public String toString() {
    // Prints the payload's length rather than its contents, or "null" when there are no bytes.
    return "SourceEntry [exhibitId="
        + exhibitId
        + ",exhibitHash="
        + exhibitHash
        + ",locale="
        + locale
        + ",id="
        + id
        + ",type="
        + type
        + ", maxAge="
        + maxAgeSeconds
        + ", byteLength="
        + (bytes == null ? "null" : bytes.length);
  }
}
