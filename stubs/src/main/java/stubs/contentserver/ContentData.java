// Part of the stand-in for the app's content server (see ContentServer): the plain data of
// stubs/data/content.json and its files, turned into the app's own proto messages.
package stubs.contentserver;

import com.google.gson.Gson;
import com.google.protobuf.micro.ByteStringMicro;
import com.google.protos.micro.cultural;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The exhibits, assets, panoramas and partner of the stand-in server. */
final class ContentData {

  static final long TITLE_HASH = 3274819640417427471L;
  static final long DESCRIPTION_HASH = 926347890406108465L;
  static final long CREATOR_HASH = 4900234587668871006L;
  static final long DATE_HASH = 7130514385726400771L;
  static final long CREDITS_HASH = 8815404416718922247L;
  static final long VERSION_HASH_HASH = 2868214466106407553L;
  static final long CARDBOARD_HASH = 6345729080122634211L;
  static final long SHARING_URL_HASH = 1520183796463525904L;
  static final String SECURED_IMAGE_URL = "https://images.museum.example/";

  static final int ASSET_IMAGE = 1;
  static final int ASSET_VIDEO = 2;
  static final int ASSET_AUDIO = 3;
  static final int ASSET_PANO = 7;
  static final int PROPERTY_TEXT = 1;
  static final int PROPERTY_IDENTIFIER = 4;
  static final int PROPERTY_BOOLEAN = 6;
  static final int IMMERSIVE_STYLE = 2;
  static final int ANNOTATION_TEXT = 1;

  /** The JSON file, as read by Gson. */
  static final class Json {
    List<Integer> obsoleteVersionCodes = new ArrayList<>();
    String channelKey;
    Partner partner;
    List<Spec> propertySpecs = new ArrayList<>();
    Map<String, Panorama> panoramas = new LinkedHashMap<>();
    List<String> myExhibits = new ArrayList<>();
    List<String> precache = new ArrayList<>();
    List<Exhibit> exhibits = new ArrayList<>();
  }

  static final class Partner {
    String hash;
    String locale;
    String address;
    String phoneNumber;
    String openingHours;
    String mainWebsiteUrl;
    String shareBaseUrl;
    String assetShareBaseUrl;
    List<Link> links = new ArrayList<>();
  }

  static final class Link {
    String title;
    String url;
  }

  static final class Spec {
    long hash;
    String name;
    int score;
  }

  static final class Panorama {
    String image;
    double yaw;
    double lat;
    double lng;
    long offlineVersion;
    long maxAgeSeconds;
  }

  static final class Exhibit {
    String id;
    String hash;
    String title;
    String description;
    String credits;
    boolean cardboard;
    boolean listed = true;
    String cover;
    List<Asset> assets = new ArrayList<>();
    List<Section> sections = new ArrayList<>();
  }

  static final class Asset {
    String id;
    String type;
    String image;
    boolean secured;
    String audio;
    String panorama;
    double heading;
    double pitch;
    double fov;
    String videoId;
    String videoTitle;
    double videoLength;
    double length;
    String title;
    String creator;
    String date;
    String description;
    Map<String, String> properties = new LinkedHashMap<>();
  }

  static final class Section {
    String title;
    String description;
    String cover;
    List<Column> columns = new ArrayList<>();
  }

  static final class Column {
    String asset;
    String caption;
    List<String> audio = new ArrayList<>();
    String youtube;
    boolean immersive;
    Zoom zoom;
    List<Annotation> annotations = new ArrayList<>();
  }

  /** A region of an image: its centre and size as fractions of the image's. */
  static final class Zoom {
    float x;
    float y;
    float width;
    float height;
  }

  /** A text shown at a heading and pitch of the column's panorama. */
  static final class Annotation {
    double heading;
    double pitch;
    String text;
  }

  final File directory;
  final Json json;

  ContentData(File directory) throws IOException {
    this.directory = directory;
    try (Reader reader = Files.newBufferedReader(
        new File(directory, "content.json").toPath(), StandardCharsets.UTF_8)) {
      json = new Gson().fromJson(reader, Json.class);
    }
  }

  byte[] file(String path) throws IOException {
    return Files.readAllBytes(new File(directory, path).toPath());
  }

  Exhibit exhibit(String id) {
    for (Exhibit exhibit : json.exhibits) {
      if (exhibit.id.equals(id)) {
        return exhibit;
      }
    }
    return null;
  }

  Asset asset(Exhibit exhibit, String id) {
    for (Asset asset : exhibit.assets) {
      if (asset.id.equals(id)) {
        return asset;
      }
    }
    return null;
  }

  /**
   * The image's URL: its file, or for a secured image a URL whose path, the file, is what its tile
   * tokens sign.
   */
  static String imageUrl(Asset asset) {
    return asset.secured ? SECURED_IMAGE_URL + asset.image : asset.image;
  }

  /** The asset with the image URL, in any exhibit. */
  Asset assetByImage(String imageUrl) {
    for (Exhibit exhibit : json.exhibits) {
      for (Asset asset : exhibit.assets) {
        if (imageUrl.equals(imageUrl(asset))) {
          return asset;
        }
      }
    }
    return null;
  }

  // Messages.

  static cultural.TextValue text(String text) {
    return new cultural.TextValue().addEntry(new cultural.TextValue.Entry().setStr(text));
  }

  static cultural.Property textProperty(long hash, String text) {
    return new cultural.Property().setSchemaKeyHash(hash).setType(PROPERTY_TEXT)
        .setKey(Long.toString(hash)).setText(text(text));
  }

  private static void addText(cultural.Metadata metadata, long hash, String text) {
    if (text != null) {
      metadata.addProperty(textProperty(hash, text));
    }
  }

  cultural.Exhibit exhibitMessage(Exhibit exhibit) {
    cultural.Metadata metadata = new cultural.Metadata();
    addText(metadata, TITLE_HASH, exhibit.title);
    addText(metadata, DESCRIPTION_HASH, exhibit.description);
    addText(metadata, CREDITS_HASH, exhibit.credits);
    metadata.addProperty(new cultural.Property().setSchemaKeyHash(VERSION_HASH_HASH)
        .setType(PROPERTY_IDENTIFIER)
        .setIdentifier(new cultural.Property.IdentifierValue().setStr(exhibit.hash)));
    metadata.addProperty(new cultural.Property().setSchemaKeyHash(SHARING_URL_HASH)
        .setType(PROPERTY_IDENTIFIER).setIdentifier(new cultural.Property.IdentifierValue()
            .setStr(json.partner.shareBaseUrl + exhibit.id)));
    metadata.addProperty(new cultural.Property().setSchemaKeyHash(CARDBOARD_HASH)
        .setType(PROPERTY_BOOLEAN)
        .setBoolean(new cultural.Property.BooleanValue().setValue(exhibit.cardboard)));
    cultural.ExhibitPanel panel = new cultural.ExhibitPanel();
    for (Section section : exhibit.sections) {
      cultural.Metadata sectionMetadata = new cultural.Metadata();
      addText(sectionMetadata, TITLE_HASH, section.title);
      addText(sectionMetadata, DESCRIPTION_HASH, section.description);
      panel.addColumn(new cultural.ExhibitPanel.Column().setStopInfo(new cultural.TourStopInfo()
          .setCover(new cultural.AssetInfo().setAssetId(section.cover))
          .setMetadata(sectionMetadata)));
      for (Column column : section.columns) {
        panel.addColumn(columnMessage(exhibit, column));
      }
    }
    return new cultural.Exhibit()
        .setId(exhibit.id)
        .setMetadata(metadata)
        .setCoverAsset(new cultural.AssetInfo().setAssetId(exhibit.cover))
        .setPanel(panel);
  }

  private cultural.ExhibitPanel.Column columnMessage(Exhibit exhibit, Column column) {
    cultural.AssetInfo assetInfo = new cultural.AssetInfo().setAssetId(column.asset);
    if (column.zoom != null) {
      assetInfo.setMicroscopeZoom(new cultural.MicroscopeZoom().setXPosition(column.zoom.x)
          .setYPosition(column.zoom.y).setSizeWidth(column.zoom.width)
          .setSizeHeight(column.zoom.height));
    }
    cultural.ExhibitPanel.Cell cell = new cultural.ExhibitPanel.Cell().setAsset(assetInfo);
    for (Annotation annotation : column.annotations) {
      cell.addStreetviewAnnotation(new cultural.StreetViewAnnotation()
          .setStreetviewPoint(location(asset(exhibit, column.asset))
              .setHeading(annotation.heading).setPitch(annotation.pitch))
          .setContent(new cultural.StreetViewAnnotation.Content().setType(ANNOTATION_TEXT)
              .setText(text(annotation.text))));
    }
    if (column.caption != null) {
      cell.setCaption(text(column.caption));
    }
    for (String audio : column.audio) {
      cell.addAudioCaption(new cultural.AudioCaption().addEntry(
          new cultural.AudioCaptionEntry().setId(audio).setTitle(asset(exhibit, audio).title)));
    }
    if (column.youtube != null) {
      Asset video = asset(exhibit, column.youtube);
      cell.setYoutubeId(video.videoId).setCellExtension(
          new cultural.mobile.ExhibitPanelCellExtension().setYoutubeCaption(youtube(video)));
    }
    cultural.ExhibitPanel.Column message = new cultural.ExhibitPanel.Column().addCell(cell);
    if (column.immersive) {
      message.setStyle(new cultural.ExhibitPanel.Column.Style().setType(IMMERSIVE_STYLE));
    }
    return message;
  }

  private static cultural.mobile.YoutubeInformation youtube(Asset video) {
    return new cultural.mobile.YoutubeInformation().setTitle(video.videoTitle)
        .setLength(video.videoLength);
  }

  cultural.Asset assetMessage(Asset asset) throws IOException {
    cultural.Metadata metadata = new cultural.Metadata();
    addText(metadata, TITLE_HASH, asset.title);
    addText(metadata, CREATOR_HASH, asset.creator);
    addText(metadata, DATE_HASH, asset.date);
    addText(metadata, DESCRIPTION_HASH, asset.description);
    for (Map.Entry<String, String> property : asset.properties.entrySet()) {
      addText(metadata, Long.parseLong(property.getKey()), property.getValue());
    }
    metadata.addProperty(new cultural.Property().setSchemaKeyHash(SHARING_URL_HASH)
        .setType(PROPERTY_IDENTIFIER).setIdentifier(new cultural.Property.IdentifierValue()
            .setStr(json.partner.assetShareBaseUrl + asset.id)));
    cultural.Asset message = new cultural.Asset().setId(asset.id).setMetadata(metadata);
    switch (asset.type) {
      case "image":
        java.awt.image.BufferedImage image = Images.read(file(asset.image));
        return message.setType(ASSET_IMAGE).setImageUrl(imageUrl(asset)).setIsSecured(asset.secured)
            .setImageWidth(image.getWidth()).setImageHeight(image.getHeight());
      case "video":
        return message.setType(ASSET_VIDEO).setVideoId(asset.videoId).setMobileAssetExtension(
            new cultural.mobile.MobileAssetExtension().setYoutubeInformation(youtube(asset)));
      case "pano":
        return message.setType(ASSET_PANO).setStreetViewData(new cultural.Asset.StreetViewData()
            .setDefaultLocation(location(asset)));
      default:
        return message.setType(ASSET_AUDIO).setAudioLength(asset.length);
    }
  }

  cultural.StreetViewLocation location(Asset pano) {
    Panorama panorama = json.panoramas.get(pano.panorama);
    return new cultural.StreetViewLocation().setPanoramaId(pano.panorama)
        .setHeading(pano.heading).setPitch(pano.pitch).setHorzFovDegrees(pano.fov)
        .setCoordinates(new cultural.LatLng().setLat(panorama.lat).setLng(panorama.lng));
  }

  List<cultural.Schema.PropertySpec> propertySpecs() {
    List<cultural.Schema.PropertySpec> specs = new ArrayList<>();
    for (Spec spec : json.propertySpecs) {
      specs.add(new cultural.Schema.PropertySpec().setSchemaKeyHash(spec.hash)
          .setDisplayName(text(spec.name)).setDisplayScore(spec.score));
    }
    return specs;
  }

  cultural.mobile.DynamicPartnerData partnerMessage() {
    Partner partner = json.partner;
    cultural.mobile.DynamicPartnerData data = new cultural.mobile.DynamicPartnerData()
        .setPartnerDataHash(partner.hash).setLocale(partner.locale).setAddress(partner.address)
        .setPhoneNumber(partner.phoneNumber).setOpeningHours(partner.openingHours)
        .setMainWebsiteUrl(partner.mainWebsiteUrl).setShareBaseUrl(partner.shareBaseUrl);
    for (Link link : partner.links) {
      data.addCustomLinks(new cultural.mobile.CustomLink().setTitle(link.title).setUrl(link.url));
    }
    return data;
  }

  static ByteStringMicro bytes(byte[] data) {
    return ByteStringMicro.copyFrom(data);
  }
}
