package com.google.android.apps.cultural.util;

import android.text.TextUtils;

import com.google.android.apps.cultural.imported.ExhibitSchema;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.protos.micro.cultural.Exhibit;
import com.google.protos.micro.cultural.LocationValue;
import com.google.protos.micro.cultural.Metadata;
import com.google.protos.micro.cultural.Property;
import com.google.protos.micro.cultural.TextValue;

import java.util.LinkedList;
import java.util.List;

/** Utility methods for Property related tasks. */
public final class PropertyUtil {
  /**
   * Wildcard for findPropertyByHash. The type codes used in this class are 1 text, 2 location, 3
   * date, 4 identifier, 5 link and 6 boolean.
   */
  public static final int ANY_PROPERTY_TYPE = -1;

  public static final Function<Property, String> GET_DISPLAY_HTML_FUNCTION =
      new Function<Property, String>() {
        @Override
        public String apply(Property property) {
          return getDisplayHtml(property);
        }
      };

  /**
   * Check whether a text property has a non-empty TTS id.
   *
   * @param property a Property to be inspected
   * @return true, if the Property is a text property with a non-empty TTS id
   */
  public static boolean hasTtsId(Property property) {
    // Each check guards the one after it, so a missing level gives false rather than an exception.
    return property.getType() == 1
        && property.hasText()
        && property.getText().getEntryCount() > 0
        && property.getText().getEntry(0).hasTextValueEntryExtension()
        && property.getText().getEntry(0).getTextValueEntryExtension().hasTtsId()
        && !Strings.isNullOrEmpty(
            property.getText().getEntry(0).getTextValueEntryExtension().getTtsId());
  }

  /**
   * Unlike hasTtsId, this checks only the type, so a text property with no entries throws. Call it
   * after hasTtsId returns true. Returns null for other types.
   */
  public static String getTtsId(Property property) {
    return property.getType() == 1
        ? property.getText().getEntry(0).getTextValueEntryExtension().getTtsId()
        : null;
  }

  /**
   * Find a Property by looking up its hash and property type.
   *
   * @param metadata the Metadata to query
   * @param propertyType the expected Property type, or {@link #ANY_PROPERTY_TYPE}
   * @param propertyHash the hash to look for
   * @return the found Property, if any, or null if no match was found or metadata is null
   */
  public static Property findPropertyByHash(
      Metadata metadata, int propertyType, long propertyHash) {
    if (metadata == null) {
      return null;
    }

    // Returns the first match in list order; later properties with the same hash are never
    // returned.
    for (Property p : metadata.getPropertyList()) {
      if (p.getSchemaKeyHash() == propertyHash
          && (ANY_PROPERTY_TYPE == propertyType || p.getType() == propertyType)) {
        return p;
      }
    }

    return null;
  }

  /**
   * Find a list of Property objects by looking up its hash. Note this is different from {@link
   * #findPropertyByHash(Metadata, int, long)} in the sense that it only requires a propertyHash to
   * look for Properties by.
   *
   * @param metadata the Metadata to query
   * @param propertyHash the hash to look for
   * @return the found List of Properties, if any, or null if metadata is null
   */
  public static List<Property> getPropertyListByHash(Metadata metadata, long propertyHash) {
    if (metadata == null) {
      return null;
    }
    // Gives an empty list, not null, when metadata exists but nothing matches.
    List<Property> matchingProperties = new LinkedList<Property>();
    for (Property p : metadata.getPropertyList()) {
      if (p.getSchemaKeyHash() == propertyHash) {
        matchingProperties.add(p);
      }
    }

    return matchingProperties;
  }

  /** Removes the first property of any type with this hash. */
  public static void clearProperty(Metadata metadata, long propertyHash) {
    // metadata must be non-null here, unlike in the lookup methods.
    Property found = findPropertyByHash(metadata, ANY_PROPERTY_TYPE, propertyHash);
    metadata.getPropertyList().remove(found);
  }

  /** Return the TextValue with this property hash, or null if not found */
  private static TextValue getTextValue(Metadata metadata, long propertyHash) {
    Property found = findPropertyByHash(metadata, 1, propertyHash);
    return found == null ? null : found.getText();
  }

  public static String getExhibitHash(Exhibit exhibit) {
    return getIdentifier(exhibit.getMetadata(), ExhibitSchema.EXHIBIT_VERSION_HASH_HASH);
  }

  public static String getTextHtml(Metadata metadata, long hash) {
    TextValue textValue = getTextValue(metadata, hash);
    return textValue == null ? "" : getTextFromTextValue(textValue);
  }

  /** Returns the ttsId, or null if no text property with this hash is found. */
  public static String getTtsId(Metadata metadata, long propertyHash) {
    TextValue textValue = getTextValue(metadata, propertyHash);
    // get(0) throws when the matching text property has no entries.
    return textValue == null
        ? null
        : textValue.getEntryList().get(0).getTextValueEntryExtension().getTtsId();
  }

  public static LocationValue getLocationValue(Metadata metadata, long hash) {
    Property found = findPropertyByHash(metadata, 2, hash);
    return found == null ? null : found.getLocation();
  }

  public static boolean hasLocationValue(Metadata metadata, long hash) {
    return getLocationValue(metadata, hash) != null;
  }

  /** Returns the location value, or an empty string if the property is not found. */
  public static String getLocationAsString(Metadata metadata, long hash) {
    LocationValue value = getLocationValue(metadata, hash);
    return value == null ? "" : getTextFromTextValue(value.getPlaceName());
  }

  public static String getDateAsHtml(Metadata metadata, long hash) {
    Property found = findPropertyByHash(metadata, 3, hash);
    return found == null ? "" : PropertyUtil.getDisplayDateHtml(found);
  }

  /**
   * Return the date as a displayable string.
   *
   * @deprecated use {@link #getDateAsHtml} instead.
   */
  @Deprecated
  public static String getDateAsString(Metadata metadata, long hash) {
    return getDateAsHtml(metadata, hash);
  }

  /** Return the first value of the link with this property hash, or an empty string if not found */
  public static String getLinkAsString(Metadata metadata, long hash) {
    return Strings.nullToEmpty(getLinkAsOptionalString(metadata, hash));
  }

  /** Return the first value of the link with this property hash, or null if not found */
  public static String getLinkAsOptionalString(Metadata metadata, long hash) {
    Property found = findPropertyByHash(metadata, 5, hash);
    // Only a missing link is checked; a link with no entries makes getEntry(0) fail.
    return found == null ? null : found.hasLink() ? found.getLink().getEntry(0).getUrl() : null;
  }

  /** Return the boolean value with this property hash, or false if not found */
  public static boolean getBooleanValue(Metadata metadata, long hash) {
    Property found = findPropertyByHash(metadata, 6, hash);
    // Also false when the property exists but holds no boolean value.
    return found == null || found.getBoolean() == null ? false : found.getBoolean().getValue();
  }

  /** Get an identifier value as a string. If not present, return null */
  public static String getIdentifier(Metadata metadata, long hash) {
    Property found = findPropertyByHash(metadata, 4, hash);
    return found == null ? null : found.hasIdentifier() ? found.getIdentifier().getStr() : null;
  }

  /** Get an identifier value as an int. If not present or unparseable, return defaultValue */
  public static int getIdentifierAsInt(Metadata metadata, long hash, int defaultValue) {
    String str = PropertyUtil.getIdentifier(metadata, hash);
    // Both null and "" give defaultValue. "12a" and numbers outside the int range do too, through
    // NumberFormatException.
    if (TextUtils.isEmpty(str)) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(str);
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  public static String getTextFromTextValue(TextValue textValue) {
    // Null-safe: null text or text without entries gives "", never null.
    return (textValue != null && textValue.getEntryCount() > 0)
        ? textValue.getEntryList().get(0).getStr()
        : "";
  }

  /** Check whether there is an html version of this text */
  public static boolean hasHtmlText(Metadata metadata, long hash) {
    String text = getTextHtml(metadata, hash);
    return !TextUtils.isEmpty(text);
  }

  /**
   * Silently copy a property from src Metadata to dst Metadata. Does not raise exception if src is
   * missing property identified by propertyHash
   */
  public static Property copyPropertyByHash(Metadata src, long propertyHash, Metadata dst) {
    Property p = PropertyUtil.findPropertyByHash(src, ANY_PROPERTY_TYPE, propertyHash);
    // When the property is absent, dst is left untouched and null is returned. Otherwise dst must
    // be non-null.
    if (p == null) {
      return null;
    }
    dst.addProperty(p);
    return p;
  }

  /**
   * Returns an HTML representation of the given property. If the given property has a type that
   * doesn't have a display HTML representation, or if the method fails for some other reason, it
   * will return {@code null}.
   */
  public static String getDisplayHtml(Property property) {
    // Only NullPointerException is caught, so a null anywhere along a getter chain gives null
    // while other exceptions still propagate.
    try {
      switch (property.getType()) {
        case 1:
          return getDisplayTextHtml(property);
        case 4:
          return getDisplayIdentifierHtml(property);
        case 5:
          return getDisplayLinkHtml(property);
        case 3:
          return getDisplayDateHtml(property);
        case 2:
          return getDisplayLocationHtml(property);
        default: // unsupported
          return null;
      }
    } catch (NullPointerException npe) {
      return null;
    }
  }

  private static String getDisplayLinkHtml(Property property) {
    return property.hasLink()
        && property.getLink().getEntryCount() != 0
        && property.getLink().getEntry(0).hasUrl()
        ? property.getLink().getEntry(0).getUrl()
        : null;
  }

  private static String getDisplayIdentifierHtml(Property property) {
    return property.hasIdentifier() && property.getIdentifier().hasStr()
        ? property.getIdentifier().getStr()
        : null;
  }

  private static String getDisplayDateHtml(Property property) {
    if (property.hasDate()) {
      // Display text takes precedence over dateStr even when it has no entries, and then the
      // result is "" rather than dateStr.
      if (property.getDate().hasDisplayText()) {
        return getTextFromTextValue(property.getDate().getDisplayText());
      } else if (property.getDate().hasDateStr()) {
        return property.getDate().getDateStr();
      }
    }
    return null;
  }

  private static String getDisplayLocationHtml(Property property) {
    return property.hasLocation()
        && property.getLocation().hasPlaceName()
        && property.getLocation().getPlaceName().getEntryCount() != 0
        && property.getLocation().getPlaceName().getEntry(0).hasStr()
        ? property.getLocation().getPlaceName().getEntry(0).getStr()
        : null;
  }

  private static String getDisplayTextHtml(Property property) {
    return property.hasText()
        && property.getText().getEntryCount() != 0
        && property.getText().getEntry(0).hasStr()
        ? property.getText().getEntry(0).getStr()
        : null;
  }

  /**
   * Must be declared before IS_DISPLAY_HTML_NULL_OR_EMPTY. Static fields are initialized in order,
   * and compose rejects a null argument.
   */
  public static final Predicate<String> IS_STRING_NULL_OR_EMPTY =
      new Predicate<String>() {
        @Override
        public boolean apply(String str) {
          return Strings.isNullOrEmpty(str);
        }
      };

  /**
   * Also true for unsupported property types, since getDisplayHtml returns null for them.
   */
  public static final Predicate<Property> IS_DISPLAY_HTML_NULL_OR_EMPTY =
      Predicates.compose(IS_STRING_NULL_OR_EMPTY, GET_DISPLAY_HTML_FUNCTION);
}
