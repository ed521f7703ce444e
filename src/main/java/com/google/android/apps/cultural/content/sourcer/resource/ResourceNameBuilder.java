package com.google.android.apps.cultural.content.sourcer.resource;

import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.StreetViewLocationData;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.protos.micro.cultural;

import java.util.Locale;

/**
 * Collection of helper methods to help build resource names.
 *
 * <p>Resouce naming scheme
 * <ul>
 * <li>Single resource are in the form - <prefix>_<metadata>_<asset dependent suffix>_<resolution
 * suffix></li>
 * <li>Hint dependent resources (static map, street view) - <prefix>_[<metadata>_]<asset dependent
 * suffix>_<size in pixel></li>
 * <li>Static map are saved in JPEG format with suffix .jpg</li>
 * <li>Hint independent contents (assets, pyramids) - <prefix>_<metadata>_<asset dependent
 * suffix></li>
 * <li>Special resource holding the list or resources for an exhibit</li>
 * </ul>
 */
public class ResourceNameBuilder {
  private static final String TAG = "ci.ResourceNameBuilder";
  public static final boolean DEBUG = false;

  // Extension
  public static final String BIN_EXTENSION = "bin";
  public static final String PNG_EXTENSION = "png";
  public static final String JPEG_EXTENSION = "jpg";
  public static final String SD_CARD_PREFIX = "sdcard_";

  // Prefixes
  public static final String PANO_PREFIX = "pano_id";
  public static final String INDOOR_TILE_PREFIX = "indoor_tile";
  public static final String OUTDOOR_STATIC_MAP_PREFIX = "map";

  /**
   * Joiner throws on null parts, so every part passed to JOINER must be non-null.
   */
  public static final Joiner JOINER = Joiner.on('_');

  /**
   * @param coord the static map information
   * @return the resource name of the downloaded static map.
   */
  public static String getName(cultural.StaticMapInfo coord) {
    // Parts are joined by '_', the extension included. For example, zoom 12, centre (1.5, -0.25)
    // and 640x480 give "map_12_1500000_-250000_640_480_jpg". Centres that floor to the same
    // millionth of a degree share a name.
    return JOINER.join(
        ResourceNameBuilder.OUTDOOR_STATIC_MAP_PREFIX,
        Integer.toString(coord.getZoom()),
        getCodedDouble(coord.getMapCentre().getLat(), 6),
        getCodedDouble(coord.getMapCentre().getLng(), 6),
        coord.getPixelWidth(),
        coord.getPixelHeight(),
        ResourceNameBuilder.JPEG_EXTENSION);
  }

  /** Coded a double with a fixed number of digit after the decimal instead of floating point. */
  private static String getCodedDouble(double toBeCoded, int decimal) {
    // Scales by 10^decimal and floors toward negative infinity, e.g. 1.5 with 6 decimals gives
    // "1500000" and -0.25 gives "-250000". At 6 decimals the int cast saturates past about
    // ±2147.48, beyond any latitude or longitude.
    return Integer.toString((int) Math.floor(toBeCoded * Math.pow(10, decimal)));
  }

  // ###########################################################################################
  // Networked resources
  private static final String STATIC_STREET_VIEW_PREFIX = "static_street_view";
  private static final String IMAGE_ASSET_PREFIX = "asset_img";
  private static final String IMAGE_PYRAMID_PREFIX = "img_pyramid";
  private static final String IMAGE_TILE_PREFIX = "img_tile";
  private static final String IMAGE_TOKEN_PREFIX = "img_token";
  private static final String AUDIO_ASSET_PREFIX = "asset_audio";
  private static final String MICROSCOPE_IMAGE_PREFIX = "microscope_image";

  /** Returns the name of the street view panorama information downloaded in XML */
  public static String getStreetviewPanoName(StreetViewLocationData panoData) {
    String panoKey = formatPanoIdLatLng(panoData);
    return String.format(Locale.ENGLISH, "%s_%s_xml", ResourceNameBuilder.PANO_PREFIX, panoKey);
  }

  /**
   * @return string containing the pano id, lat and lng
   */
  private static String formatPanoIdLatLng(StreetViewLocationData panoData) {
    // "NULL" stands in for a missing coordinate or pano id so the key always has three fields,
    // e.g. "NULL_1.5_-0.25" when only the pano id is missing.
    String lat = "NULL", lng = "NULL";
    if (panoData.hasCoordinate()) {
      lat = Double.toString(panoData.getLat());
      lng = Double.toString(panoData.getLng());
    }

    String panoId = "NULL";
    if (!Strings.isNullOrEmpty(panoData.getPanoId())) {
      panoId = panoData.getPanoId();
    }

    // Only %s with strings is used, so the default locale does not change the output. Lat and lng
    // come from Double.toString.
    return String.format("%s_%s_%s", panoId, lat, lng);
  }

  /** Returns the name of the indoor tile metadata */
  public static String getIndoorTileMetadataName(String buildingId) {
    return String.format(
        Locale.ENGLISH, "%s_%s_%s", INDOOR_TILE_PREFIX, buildingId, BIN_EXTENSION);
  }

  /** Returns the name of the indoor tile image */
  public static String getIndoorTileName(String buildingId, int level, int tileX, int tileY) {
    return String.format(
        Locale.ENGLISH,
        "%s_%s_%s_%s_%s_%s",
        INDOOR_TILE_PREFIX,
        buildingId,
        level,
        tileX,
        tileY,
        PNG_EXTENSION);
  }

  /** Returns the name of the overlay indoor tile image */
  public static String getOverlayIndoorTileName(
      String buildingId, int level, int tileX, int tileY, int stopId) {
    return String.format(
        Locale.ENGLISH,
        "%s_%s_%s_%s_%s_%s_%s",
        INDOOR_TILE_PREFIX,
        buildingId,
        level,
        tileX,
        tileY,
        stopId,
        PNG_EXTENSION);
  }

  /** Returns the name of the asset image */
  public static String getImageAssetName(String assetId) {
    return String.format(
        Locale.ENGLISH, "%s_%s_%s", IMAGE_ASSET_PREFIX, assetId, PNG_EXTENSION);
  }

  /** Returns the name of the audio asset file */
  public static String getAudioAssetName(String assetId) {
    return String.format(Locale.ENGLISH, "%s_%s", AUDIO_ASSET_PREFIX, assetId);
  }

  /** Returns the name of static street view file */
  public static String getStaticStreetViewName(StreetViewLocationData panoData) {
    String panoKey = formatPanoIdLatLng(panoData);
    // Heading and pitch are floored while the field of view is truncated toward zero, e.g. pitch
    // -2.5 gives -3 and a field of view of 89.9 gives 89. This name ends in ".jpg" with a dot,
    // unlike the "_png" and "_jpg" endings elsewhere.
    return String.format(
        Locale.ENGLISH,
        "%s_%s_%d_%d_%d.jpg",
        ResourceNameBuilder.STATIC_STREET_VIEW_PREFIX,
        panoKey,
        (int) Math.floor(panoData.getHeading()),
        (int) Math.floor(panoData.getPitch()),
        (int) panoData.getHorizontalFovDegrees());
  }

  public static String getImagePyramidName(String imageUrl) {
    return String.format(Locale.ENGLISH, "%s_%s", IMAGE_PYRAMID_PREFIX, imageUrl);
  }

  public static String getImageTileName(String imageUrl, int tileX, int tileY, int tileResolution) {
    // Only '/' and ':' become '_', so URLs that differ just in those characters, such as "a/b" and
    // "a:b", share a tile name.
    return String.format(
        Locale.ENGLISH,
        "%s_%s_%d_%d_%d_png",
        IMAGE_TILE_PREFIX,
        imageUrl.replace('/', '_').replace(':', '_'),
        tileX,
        tileY,
        tileResolution);
  }

  public static String getImageTokenName(String assetId) {
    return String.format(Locale.ENGLISH, "%s_%s", IMAGE_TOKEN_PREFIX, assetId);
  }

  public static String getMicroscopeImageName(
      String assetId, cultural.MicroscopeZoom microscopeZoom) {
    // A null zoom is named like the zoom from createMicroscopeZoomForFullImage.
    if (microscopeZoom == null) {
      microscopeZoom = MicroscopeZoomAssetData.createMicroscopeZoomForFullImage();
    }
    // %f prints six decimals, e.g. 0.5 as "0.500000". Locale.ENGLISH keeps '.' as the separator
    // whatever the device locale, so names stay stable.
    return String.format(
        Locale.ENGLISH,
        "%s_%s_%f_%f_%f_%f",
        MICROSCOPE_IMAGE_PREFIX,
        assetId,
        microscopeZoom.getXPosition(),
        microscopeZoom.getYPosition(),
        microscopeZoom.getSizeWidth(),
        microscopeZoom.getSizeHeight());
  }

  // ###########################################################################################
  // Exhibit Downloads
  public static final String EXHIBIT_COVER_IMAGE = "exhibit_cover";

  public static String getExhibitCoverImageName(String exhibitId) {
    return String.format("%s_%s", EXHIBIT_COVER_IMAGE, exhibitId);
  }

  // ###########################################################################################
  // User account information and properties
  public static String getPropertySpecName() {
    return "property_spec";
  }

  public static final String EXHIBIT_LIST = "exhibit_list";
  public static String getExhibitListName() {
    return EXHIBIT_LIST;
  }

  public static final String EXHIBIT_LIST_ORDER = "exhibit_list_order";

  public static String getExhibitListOrderName() {
    return EXHIBIT_LIST_ORDER;
  }

  public static final String USER_INFORMATION = "user_information";

  public static String getUserInformationName() {
    return USER_INFORMATION;
  }

  public static final String PARTNER_DATA = "partner_data";

  public static String getDynamicPartnerDataName() {
    return PARTNER_DATA;
  }

  public static final String MICROSCOPE_PARAMETERS = "microscope_parameters";

  public static String getMicroscopeParametersName() {
    return MICROSCOPE_PARAMETERS;
  }

  // ###########################################################################################
  // List of resources
  public static final String MY_EXHIBITS = "my_exhibits";

  public static String getMyExhibitsName() {
    return MY_EXHIBITS;
  }

  private static final String EXHIBIT_WITH_RESOURCES = "exhibit_with_resources";
  public static String getExhibitWithResourcesName() {
    return EXHIBIT_WITH_RESOURCES;
  }

  private static final String MY_EXHIBIT_WITH_RESOURCES = "my_exhibit_with_resources";
  public static String getMyExhibitWithResourcesName() {
    return MY_EXHIBIT_WITH_RESOURCES;
  }

  private static final String TRIMMED_EXHIBIT_WITH_RESOURCES = "trimmed_exhibit_with_resources";
  public static String getTrimmedExhibitWithResources() {
    return TRIMMED_EXHIBIT_WITH_RESOURCES;
  }

  /**
   * Hyphenated, unlike most other names; SourceEntry.isPrecacheExhibit compares ids against it
   * exactly.
   */
  private static final String PRECHACHE_EXHIBITS = "precache-exhibits";
  public static String getPrecacheExhibitsName() {
    return PRECHACHE_EXHIBITS;
  }

  private static final String EXHIBIT_STATUS = "exhibit-status";
  public static String getExhibitStatusName() {
    return EXHIBIT_STATUS;
  }

  // ###########################################################################################
  // Misc
  public static final String EXHIBIT_DOWNLOAD_MARKER = "exhibit_downloaded";

  public static String getExhibitDownloadMarkerName() {
    return EXHIBIT_DOWNLOAD_MARKER;
  }
}
