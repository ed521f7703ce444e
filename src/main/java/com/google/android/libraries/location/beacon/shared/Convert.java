/*
 * Maps this package's beacon types to and from the proximitybeacon API model classes, with a
 * toNative and a toApiary method for beacon ids, attachments, beacons, locations, indoor levels
 * and properties, plus one-way mappings for the registrar and refresh options. Status and
 * stability strings go through the BiMaps at the top, so each name has exactly one integer and
 * back. The public list converters return a new empty list for null or empty input instead of
 * null, while the single-value location and level converters pass null through.
 */
package com.google.android.libraries.location.beacon.shared;

import com.google.api.client.util.Lists;
import com.google.api.services.proximitybeacon.model.Attachment;
import com.google.api.services.proximitybeacon.model.AttachmentNamespacedType;
import com.google.api.services.proximitybeacon.model.BeaconInfo;
import com.google.api.services.proximitybeacon.model.BeaconProperty;
import com.google.api.services.proximitybeacon.model.BeaconRegistrar;
import com.google.api.services.proximitybeacon.model.IndoorLevel;
import com.google.api.services.proximitybeacon.model.LatLng;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Methods to convert between native data structures and Apiary counterparts.
 */
class Convert {
  /**
   * Wire names for beacon status; the ImmutableBiMap builder rejects duplicate keys or values,
   * which is what makes the inverse below possible. beaconStatusToNative uses 2 ("unregistered")
   * for names not listed here.
   */
  public static final BiMap<String, Integer> BEACON_STATUS_VALUES_BY_NAME =
      ImmutableBiMap.<String, Integer>builder()
          .put("active", 1)
          .put("unregistered", 2)
          .put("inactive", 3)
          .build();

  /**
   * Inverse view used when writing a native status back out; a status integer with no entry gives
   * null rather than an error.
   */
  public static final BiMap<Integer, String> BEACON_STATUS_NAMES_BY_VALUE =
      BEACON_STATUS_VALUES_BY_NAME.inverse();

  /**
   * Wire names for expected stability, where 0 ("unknownStability") also serves as the fallback in
   * beaconStabilityToNative.
   */
  public static final BiMap<String, Integer> BEACON_STABILITY_VALUES_BY_NAME =
      ImmutableBiMap.<String, Integer>builder()
          .put("unknownStability", 0)
          .put("stable", 1)
          .put("portable", 2)
          .put("mobile", 3)
          .put("roving", 4)
          .build();

  public static final BiMap<Integer, String> BEACON_STABILITY_NAMES_BY_VALUE =
      BEACON_STABILITY_VALUES_BY_NAME.inverse();

  /**
   * Converts from Apiary-based attachments to native attachments.
   *
   * @param in List of Apiary model Attachment instances.
   * @return List of BeaconAttachments. Never null.
   */
  public static List<BeaconAttachment> attachmentsToNative(List<Attachment> in) {
    List<BeaconAttachment> attachments;
    if (in == null || in.isEmpty()) {
      attachments = Lists.newArrayList();
    } else {
      attachments = Lists.newArrayListWithCapacity(in.size());
      // Each Apiary attachment must carry a non-null beacon id and namespaced type, since both are
      // dereferenced without checks; decodeData supplies the payload bytes.
      for (Attachment attachment : in) {
        BeaconAttachment b =
            new BeaconAttachment(
                beaconIdToNative(attachment.getBeaconId()),
                new BeaconAttachment.NamespacedType(
                    attachment.getNamespacedType().getNamespace(),
                    attachment.getNamespacedType().getType()),
                attachment.decodeData());
        attachments.add(b);
      }
    }

    return attachments;
  }

  /**
   * Converts from native namespaced type to namespace and type strings.
   *
   * @param in the namespaced attachments to convert.
   * @return the list of namespace/type strings corresponding to the input (never null).
   */
  public static List<AttachmentNamespacedType> namespacedAttachmentsToApiary(
      Collection<BeaconAttachment.NamespacedType> in)  {
    List<AttachmentNamespacedType> attachmentTypes;
    if (in == null || in.isEmpty()) {
      attachmentTypes = Lists.newArrayList();
    } else {
      attachmentTypes = Lists.newArrayList();
      // Copies only namespace and type, in the collection's iteration order.
      for (BeaconAttachment.NamespacedType namespacedType : in) {
        AttachmentNamespacedType attachmentType = new AttachmentNamespacedType();
        attachmentType.setNamespace(namespacedType.namespace);
        attachmentType.setType(namespacedType.type);
        attachmentTypes.add(attachmentType);
      }
    }

    return attachmentTypes;
  }

  public static BeaconAttachment beaconAttachmentToNative(
      com.google.api.services.proximitybeacon.model.BeaconAttachment attachment) {

    String namespace;
    String type;
    // Prefers the combined namespacedType when both of its parts are set and otherwise falls back
    // to the flat namespace and type fields, so either form of server response yields the same
    // native attachment; a namespacedType with a null type falls back entirely to the flat fields.
    if (attachment.getNamespacedType() != null && attachment.getNamespacedType().getNamespace()!= null
        && attachment.getNamespacedType().getType()!= null){
      namespace = attachment.getNamespacedType().getNamespace();
      type = attachment.getNamespacedType().getType();
    } else {
      namespace = attachment.getNamespace();
      type = attachment.getType();
    }
    return new BeaconAttachment(
        beaconIdToNative(attachment.getBeaconId()),
        new BeaconAttachment.NamespacedType(namespace, type),
        attachment.decodeData());
  }

  public static List<BeaconAttachment> beaconAttachmentsToNative(
      List<com.google.api.services.proximitybeacon.model.BeaconAttachment> in) {
    List<BeaconAttachment> attachments;
    if (in == null || in.isEmpty()) {
      attachments = Lists.newArrayList();
    } else {
      attachments = Lists.newArrayListWithCapacity(in.size());
      for (com.google.api.services.proximitybeacon.model.BeaconAttachment attachment : in) {
        // Each element goes through beaconAttachmentToNative, so the same namespaced-type fallback
        // applies to every item.
        attachments.add(beaconAttachmentToNative(attachment));
      }
    }

    return attachments;
  }

  /** Creates an Apiary beacon attachment model instance. */
  public static com.google.api.services.proximitybeacon.model.BeaconAttachment
  beaconAttachmentToApiary(Registrar registrar, BeaconAttachment in) {
    com.google.api.services.proximitybeacon.model.BeaconAttachment out =
        new com.google.api.services.proximitybeacon.model.BeaconAttachment();

    // Writes namespace and type as separate flat fields, not as a namespacedType, and
    // beaconAttachmentToNative reads that form back through its fallback branch; the setters chain
    // because each returns the model instance.
    out.setBeaconId(beaconIdToApiary(in.beaconId))
        .setNamespace(in.namespacedType.namespace)
        .setType(in.namespacedType.type)
        .encodeData(in.payload)
        .setRegistrar(registrarToApiary(registrar));

    return out;
  }

  public static BeaconId beaconIdToNative(com.google.api.services.proximitybeacon.model.BeaconId in) {
    // BeaconId.parseType maps the server's type string to the native type, and decodeId supplies
    // the raw id bytes; a null model id fails here.
    BeaconId out = new BeaconId(BeaconId.parseType(in.getType()), in.decodeId());
    return out;
  }

  public static com.google.api.services.proximitybeacon.model.BeaconId beaconIdToApiary(BeaconId in) {
    com.google.api.services.proximitybeacon.model.BeaconId out =
        new com.google.api.services.proximitybeacon.model.BeaconId();
    // Reverse of beaconIdToNative: the type goes back as its string form, and the model encodes
    // the raw bytes.
    out.setType(in.getTypeString());
    out.encodeId(in.value);
    return out;
  }

  public static List<com.google.api.services.proximitybeacon.model.BeaconId> beaconIdsToApiary(
      List<BeaconId> in) {
    List<com.google.api.services.proximitybeacon.model.BeaconId> out;
    if (in == null || in.isEmpty()) {
      // A new list even for empty input, so callers can iterate or add to it without a null check.
      out = Lists.newArrayList();
    } else {
      out = Lists.newArrayList();
      for (BeaconId id : in) {
        out.add(beaconIdToApiary(id));
      }
    }
    return out;
  }

  public static com.google.api.services.proximitybeacon.model.Beacon beaconToApiary(Beacon b) {
    com.google.api.services.proximitybeacon.model.Beacon out =
        new com.google.api.services.proximitybeacon.model.Beacon();

    out.setBeaconId(beaconIdToApiary(b.id));
    // Status and stability go through the inverse BiMaps, so an int with no name leaves that field
    // null; every other optional field below is set only when non-null and is otherwise absent
    // from the model.
    out.setStatus(Convert.BEACON_STATUS_NAMES_BY_VALUE.get(b.currentStatus));
    out.setExpectedStability(Convert.BEACON_STABILITY_NAMES_BY_VALUE.get(b.expectedStability));
    if (b.label != null) {
      out.setLabel(b.label);
    }
    if (b.encryptionKey != null) {
      out.encodeEncryptionKey(b.encryptionKey);
    }
    if (b.propertiesByName != null) {
      // A null map leaves properties unset, while an empty map sends an empty list, since
      // beaconPropertiesToApiary returns null only for null input.
      out.setProperty(beaconPropertiesToApiary(b.propertiesByName));
    }
    if (b.latLon != null) {
      out.setLatLng(Convert.latLonToApiary(b.latLon));
    }
    if (b.placeId != null) {
      out.setPlaceId(b.placeId);
    }
    if (b.levelName != null) {
      // indoorLevelToApiary also turns an empty level name into null.
      out.setIndoorLevel(indoorLevelToApiary(b.levelName));
    }

    return out;
  }

  public static int beaconStatusToNative(String in) {
    Integer result = BEACON_STATUS_VALUES_BY_NAME.get(in);
    // Unknown or missing status names become 2: "inactive" gives 3, but an unrecognised string
    // gives 2.
    return (result != null) ? result.intValue() : 2;
  }

  public static int beaconStabilityToNative(String in) {
    Integer result = BEACON_STABILITY_VALUES_BY_NAME.get(in);
    // Unrecognised stability names become 0, the value named "unknownStability".
    return (result != null) ? result.intValue() : 0;
  }

  public static LatLng latLonToApiary(Beacon.LatLon latLon) {
    LatLng latLng;
    if (latLon == null) {
      latLng = null;
    } else {
      latLng = new LatLng();
      // Coordinates stay in E7 fixed point (degrees times 10^7) on both sides, so no scaling
      // happens: 37.4219999 degrees travels as 374219999.
      latLng.setLatE7(latLon.latitudeE7);
      latLng.setLngE7(latLon.longitudeE7);
    }
    return latLng;
  }

  public static Beacon.LatLon latLngToNative(LatLng latLng) {
    // A present LatLng must have both E7 fields set, because intValue() is called on each without
    // a null check.
    return latLng == null ? null
        : new Beacon.LatLon(
        latLng.getLatE7().intValue(),
        latLng.getLngE7().intValue());
  }

  public static String indoorLevelToNative(IndoorLevel indoorLevel) {
    return indoorLevel == null ? null : indoorLevel.getName();
  }
  public static IndoorLevel indoorLevelToApiary(String levelName) {
    IndoorLevel out;
    // Both null and empty names map to no level, so an empty string is never sent.
    if (Strings.isNullOrEmpty(levelName)) {
      out = null;
    } else {
      out = new IndoorLevel();;
      out.setName(levelName);
    }
    return out;
  }

  public static Beacon beaconToNative(
      com.google.api.services.proximitybeacon.model.Beacon in, boolean includeLocationInfo) {
    // With includeLocationInfo false, the place id, coordinates and level name are all null even
    // when the server sent them; status and stability fall back through beaconStatusToNative and
    // beaconStabilityToNative.
    Beacon out = new Beacon(
        Convert.beaconIdToNative(in.getBeaconId()),
        null,
        null,
        null,
        beaconStatusToNative(in.getStatus()),
        beaconStabilityToNative(in.getExpectedStability()),
        in.getLabel(),
        includeLocationInfo ? in.getPlaceId() : null,
        includeLocationInfo ? latLngToNative(in.getLatLng()) : null,
        includeLocationInfo ? indoorLevelToNative(in.getIndoorLevel()) : null,
        in.decodeEncryptionKey(),
        beaconPropertiesToNative(in.getProperty()));
    return out;
  }
  /**
   * Minimal conversion of a BeaconInfo to a Beacon: only the fields present in BeaconInfo are
   * filled in; status is active, stability unknown, encryption key and properties are null.
   */
  public static Beacon beaconInfoToNative(
      BeaconInfo in, boolean includeLocationInfo) {
    Beacon out = new Beacon(
        beaconIdToNative(in.getBeaconId()),
        null,
        null,
        null,
        1,
        0,
        in.getLabel(),
        includeLocationInfo ? in.getPlaceId() : null,
        includeLocationInfo ? latLngToNative(in.getLatLng()) : null,
        includeLocationInfo ? indoorLevelToNative(in.getIndoorLevel()) : null,
        null,
        null);
    return out;
  }
  private static Map<String, String> beaconPropertiesToNative(List<BeaconProperty> in) {
    // The result is a map even for null or empty input, and a repeated property name keeps its
    // last value.
    Map<String, String> out = new HashMap<String, String>();
    if (in != null && !in.isEmpty()) {
      for (BeaconProperty kv : in) {
        out.put(kv.getName(), kv.getValue());
      }
    }
    return out;
  }

  private static List<BeaconProperty> beaconPropertiesToApiary(Map<String, String> in) {
    List<BeaconProperty> properties;
    if (in == null) {
      properties = null;
    } else {
      // The list order follows the map's entry iteration, which a HashMap leaves unspecified.
      properties = Lists.newArrayListWithCapacity(in.size());
      for (Map.Entry<String, String> kv : in.entrySet()) {
        BeaconProperty property = new BeaconProperty();
        property.setName(kv.getKey());
        property.setValue(kv.getValue());
        properties.add(property);
      }
    }
    return properties;
  }

  public static BeaconRegistrar registrarToApiary(Registrar in) {
    // Copies name and version; a null registrar fails on the first field read.
    BeaconRegistrar out = new BeaconRegistrar();
    out.setName(in.name);
    out.setVersion(in.version);
    return out;
  }

  public static RefreshOptions refreshOptionsToNative(
      com.google.api.services.proximitybeacon.model.RefreshOptions in) {
    // Both the options and their refresh interval are required, and checkNotNull throws
    // NullPointerException otherwise, while a null covered area passes through.
    Preconditions.checkNotNull(in);
    Preconditions.checkNotNull(in.getTimeToNextRefreshSecs());
    return new RefreshOptions(
        in.getCoveredArea(), in.getTimeToNextRefreshSecs().intValue());
  }
}
