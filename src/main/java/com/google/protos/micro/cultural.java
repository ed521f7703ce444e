/*
 * Declares protocol buffer message classes on the micro runtime, covering request and response
 * envelopes, exhibit and asset content, client log events, and map, street view and microscope
 * imagery data. Each singular field pairs a private value that starts at its default ("", 0, 0L,
 * 0.0, false, null or ByteStringMicro.EMPTY) with a boolean has flag. Setters turn the flag on and
 * clear methods turn it off, so a plain getter cannot tell an unsent field from one sent with the
 * default. Repeated fields start on the shared immutable empty list and switch to an ArrayList on
 * the first add. MobileRequest wraps a RequestHeader (Device, Application) and a RequestBody with
 * one optional slot per request kind, and MobileResponse mirrors it with a ResponseHeader and a
 * ResponseBody whose slot numbers match.
 */
package com.google.protos.micro;

import com.google.protobuf.micro.ByteStringMicro;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protobuf.micro.MessageMicro;

/**
 * The messages that the app exchanges with its server and stores: one outer class, with the
 * messages of each proto package (mobile, logs, frontend.common, mobile.streetview) nested in a
 * class of that name. Fields are numbered once, in their FIELD_NUMBER constants; MessageMicro
 * encodes them in the protobuf wire format.
 */
public final class cultural {
  /**
   * The private constructor makes the outer class a pure namespace. Nothing creates an instance of
   * it, and every message is a static nested class reached as cultural.Name, or
   * cultural.mobile.Name and so on for the inner namespaces.
   */
  private cultural() {}

  /**
   * Describes one piece of media: string ID, int type, image URL and size, secured flag, metadata,
   * video ID, audio length, an optional StreetViewData and a MobileAssetExtension. Full Asset
   * objects travel in lists (ExhibitWithResource, frontend.common.ExhibitExtension), while panel
   * cells point at assets through AssetInfo.
   */
  public static final class Asset extends MessageMicro {
    /**
     * Field numbers fix the wire tag, which is (number << 3) | wire type. For example, ID is a
     * string, so it uses wire type 2 and its tag is (1 << 3) | 2 = 10. MOBILE_ASSET_EXTENSION is a
     * nested message, giving (11 << 3) | 2 = 90. Every number in this class is at most 15, so each
     * tag fits in one varint byte. Renumbering a field breaks compatibility with bytes already
     * encoded under the old number.
     */
    public static final int ID_FIELD_NUMBER = 1;
    public static final int TYPE_FIELD_NUMBER = 2;
    public static final int IMAGE_URL_FIELD_NUMBER = 3;
    public static final int IMAGE_WIDTH_FIELD_NUMBER = 4;
    public static final int IMAGE_HEIGHT_FIELD_NUMBER = 5;
    public static final int IS_SECURED_FIELD_NUMBER = 6;
    public static final int METADATA_FIELD_NUMBER = 7;
    public static final int VIDEO_ID_FIELD_NUMBER = 8;
    public static final int AUDIO_LENGTH_FIELD_NUMBER = 9;
    public static final int STREET_VIEW_DATA_FIELD_NUMBER = 10;
    public static final int MOBILE_ASSET_EXTENSION_FIELD_NUMBER = 11;
    /**
     * The has flag and the value always change together in setId. For example, after setId("")
     * getId returns "" and hasId is true; on a fresh instance getId also returns "" but hasId is
     * false. Callers that must tell "sent empty" from "not sent" need hasId.
     */
    private boolean hasId;
    private String id_ = "";
    public String getId() { return id_; }
    public boolean hasId() { return hasId; }
    /**
     * The value is stored as given, with no check. A null argument leaves getId returning null
     * while hasId reports true, so callers passing possibly null strings must guard them
     * themselves.
     */
    public Asset setId(String value) { hasId = true; id_ = value; return this; }
    private boolean hasType;
    /**
     * The type is a bare int whose meaning is not defined in this class. The default 0 is also
     * what a parse yields when the field is absent, so hasType is the only way to tell the two
     * cases apart.
     */
    private int type_ = 0;
    public int getType() { return type_; }
    public boolean hasType() { return hasType; }
    public Asset setType(int value) { hasType = true; type_ = value; return this; }
    private boolean hasImageUrl;
    private String imageUrl_ = "";
    public String getImageUrl() { return imageUrl_; }
    public Asset setImageUrl(String value) { hasImageUrl = true; imageUrl_ = value; return this; }
    /**
     * Width and height are plain ints that default to 0. Until a setter or a parse fills them,
     * code reading them sees 0, and this class offers no presence query for either, so 0 must be
     * treated as possibly unknown.
     */
    private boolean hasImageWidth;
    private int imageWidth_ = 0;
    public int getImageWidth() { return imageWidth_; }
    public Asset setImageWidth(int value) { hasImageWidth = true; imageWidth_ = value; return this; }
    private boolean hasImageHeight;
    private int imageHeight_ = 0;
    public int getImageHeight() { return imageHeight_; }
    public Asset setImageHeight(int value) { hasImageHeight = true; imageHeight_ = value; return this; }
    private boolean hasIsSecured;
    /**
     * A boolean field goes on the wire as a varint. Field 6 gives tag (6 << 3) | 0 = 48, followed
     * by a single byte 0 or 1. The default false is what readers see when the field was never set.
     */
    private boolean isSecured_ = false;
    public boolean getIsSecured() { return isSecured_; }
    public Asset setIsSecured(boolean value) { hasIsSecured = true; isSecured_ = value; return this; }
    private boolean hasMetadata;
    /**
     * Nested message fields default to null rather than an empty instance, so getMetadata returns
     * null on an Asset that never received metadata. Callers must null-check before walking its
     * properties.
     */
    private cultural.Metadata metadata_ = null;
    public cultural.Metadata getMetadata() { return metadata_; }
    public Asset setMetadata(cultural.Metadata value) { hasMetadata = true; metadata_ = value; return this; }
    /**
     * Resets both the flag and the reference, returning the field to the state of a freshly built
     * Asset. Any Metadata object previously obtained through getMetadata is left untouched and
     * keeps its contents.
     */
    public Asset clearMetadata() { hasMetadata = false; metadata_ = null; return this; }
    private boolean hasVideoId;
    private String videoId_ = "";
    public String getVideoId() { return videoId_; }
    public Asset setVideoId(String value) { hasVideoId = true; videoId_ = value; return this; }
    private boolean hasAudioLength;
    /**
     * Audio length is a double, so on the wire it uses the 64-bit fixed wire type 1. Field 9 gives
     * tag (9 << 3) | 1 = 73, followed by eight bytes, so nine bytes in all when present. The 0.0
     * default is indistinguishable from a real zero without hasAudioLength.
     */
    private double audioLength_ = 0.0;
    public double getAudioLength() { return audioLength_; }
    public boolean hasAudioLength() { return hasAudioLength; }
    public Asset setAudioLength(double value) { hasAudioLength = true; audioLength_ = value; return this; }
    private boolean hasStreetViewData;
    /**
     * Street view data is held as its own nested message so that an Asset without it costs no
     * bytes on the wire and stays null here. Its single field points at a StreetViewLocation.
     */
    private cultural.Asset.StreetViewData streetViewData_ = null;
    public cultural.Asset.StreetViewData getStreetViewData() { return streetViewData_; }
    public Asset setStreetViewData(cultural.Asset.StreetViewData value) { hasStreetViewData = true; streetViewData_ = value; return this; }
    private boolean hasMobileAssetExtension;
    /**
     * The extension type comes from the mobile namespace, which lets mobile-only data such as
     * YoutubeInformation ride inside the shared Asset. Reading it before checking
     * hasMobileAssetExtension can yield null.
     */
    private cultural.mobile.MobileAssetExtension mobileAssetExtension_ = null;
    public cultural.mobile.MobileAssetExtension getMobileAssetExtension() { return mobileAssetExtension_; }
    public boolean hasMobileAssetExtension() { return hasMobileAssetExtension; }
    public Asset setMobileAssetExtension(cultural.mobile.MobileAssetExtension value) { hasMobileAssetExtension = true; mobileAssetExtension_ = value; return this; }
    /**
     * Builds a brand new Asset and lets MessageMicro.mergeFrom read the bytes into it. The result
     * is cast back because mergeFrom is declared to return MessageMicro. Malformed input surfaces
     * as InvalidProtocolBufferMicroException. An empty byte array is a valid encoding of a message
     * with no fields, so it yields an Asset with every flag false and every value at its default.
     */
    public static Asset parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (Asset) new Asset().mergeFrom(data);
    }
    /**
     * Wraps exactly one optional StreetViewLocation named defaultLocation. getDefaultLocation
     * returns null until it is set or parsed.
     */
    public static final class StreetViewData extends MessageMicro {
      public static final int DEFAULT_LOCATION_FIELD_NUMBER = 1;
      private boolean hasDefaultLocation;
      private cultural.StreetViewLocation defaultLocation_ = null;
      public cultural.StreetViewLocation getDefaultLocation() { return defaultLocation_; }
      public StreetViewData setDefaultLocation(cultural.StreetViewLocation value) { hasDefaultLocation = true; defaultLocation_ = value; return this; }
      public static StreetViewData parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (StreetViewData) new StreetViewData().mergeFrom(data);
      }
    }

  }

  /**
   * Refers to an asset by its string assetId instead of embedding the Asset. It optionally adds a
   * microscope zoom, a street view location and stream timing. Panel cells, tour stop covers and
   * exhibit covers all use this type, so the same asset can be referenced from several places.
   */
  public static final class AssetInfo extends MessageMicro {
    public static final int ASSET_ID_FIELD_NUMBER = 1;
    public static final int MICROSCOPE_ZOOM_FIELD_NUMBER = 2;
    public static final int STREET_VIEW_FIELD_NUMBER = 3;
    public static final int STREAM_INFO_FIELD_NUMBER = 4;
    private boolean hasAssetId;
    private String assetId_ = "";
    public String getAssetId() { return assetId_; }
    public boolean hasAssetId() { return hasAssetId; }
    public AssetInfo setAssetId(String value) { hasAssetId = true; assetId_ = value; return this; }
    private boolean hasMicroscopeZoom;
    private cultural.MicroscopeZoom microscopeZoom_ = null;
    public cultural.MicroscopeZoom getMicroscopeZoom() { return microscopeZoom_; }
    public boolean hasMicroscopeZoom() { return hasMicroscopeZoom; }
    public AssetInfo setMicroscopeZoom(cultural.MicroscopeZoom value) { hasMicroscopeZoom = true; microscopeZoom_ = value; return this; }
    /**
     * The street view position reuses the shared StreetViewLocation message, the same type that
     * StreetViewData, StreetViewAnnotation and the resource requests carry. A location obtained
     * here can therefore be passed to any of them unchanged.
     */
    private boolean hasStreetView;
    private cultural.StreetViewLocation streetView_ = null;
    public cultural.StreetViewLocation getStreetView() { return streetView_; }
    public boolean hasStreetView() { return hasStreetView; }
    public AssetInfo setStreetView(cultural.StreetViewLocation value) { hasStreetView = true; streetView_ = value; return this; }
    /**
     * getStreamInfo returns null whenever hasStreamInfo is false, so callers should check the flag
     * first.
     */
    private boolean hasStreamInfo;
    private cultural.AssetInfo.StreamInfo streamInfo_ = null;
    public cultural.AssetInfo.StreamInfo getStreamInfo() { return streamInfo_; }
    public boolean hasStreamInfo() { return hasStreamInfo; }
    public static AssetInfo parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (AssetInfo) new AssetInfo().mergeFrom(data);
    }
    /**
     * Holds start and duration as longs in milliseconds, as the field names state. Values reach
     * these fields through parsing. Both read 0L when absent, so hasStartMillis and
     * hasDurationMillis are needed before treating 0 as a real start at the beginning of the
     * stream.
     */
    public static final class StreamInfo extends MessageMicro {
      public static final int START_MILLIS_FIELD_NUMBER = 1;
      public static final int DURATION_MILLIS_FIELD_NUMBER = 2;
      private boolean hasStartMillis;
      private long startMillis_ = 0L;
      public long getStartMillis() { return startMillis_; }
      public boolean hasStartMillis() { return hasStartMillis; }
      private boolean hasDurationMillis;
      private long durationMillis_ = 0L;
      public long getDurationMillis() { return durationMillis_; }
      public boolean hasDurationMillis() { return hasDurationMillis; }
      public static StreamInfo parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (StreamInfo) new StreamInfo().mergeFrom(data);
      }
    }

  }

  /**
   * Groups a list of AudioCaptionEntry items, each an ID and a title. A Cell can hold several
   * AudioCaption groups, giving a two-level list.
   */
  public static final class AudioCaption extends MessageMicro {
    public static final int ENTRY_FIELD_NUMBER = 1;
    /**
     * Repeated fields start as the shared immutable Collections.emptyList(), so a message with no
     * entries allocates nothing. Anyone adding to the list returned by getEntryList while it is
     * still that empty list gets an UnsupportedOperationException; addEntry is the way to grow it.
     */
    private java.util.List<cultural.AudioCaptionEntry> entry_ = java.util.Collections.emptyList();
    public java.util.List<cultural.AudioCaptionEntry> getEntryList() { return entry_; }
    /**
     * The count is read live from the current list. When the list has been swapped by addEntry or
     * clearEntry, the count follows the new list at once.
     */
    public int getEntryCount() { return entry_.size(); }
    /**
     * Any index outside 0 to getEntryCount() - 1 throws IndexOutOfBoundsException, including every
     * index while the list is empty.
     */
    public cultural.AudioCaptionEntry getEntry(int index) { return entry_.get(index); }
    /**
     * Lazily swaps the shared empty list for a private ArrayList on first use. For example, on a
     * fresh instance addEntry(a) finds the list empty, allocates, and stores [a]; a following
     * addEntry(b) skips allocation and gives [a, b]. If a caller empties the live ArrayList
     * through getEntryList, the next add allocates a new list, and references taken earlier stop
     * seeing changes.
     */
    public AudioCaption addEntry(cultural.AudioCaptionEntry value) {
      if (entry_.isEmpty()) {
        entry_ = new java.util.ArrayList<cultural.AudioCaptionEntry>();
      }
      entry_.add(value);
      return this;
    }
    /**
     * Clearing reassigns the shared empty list instead of emptying the old one in place. A list
     * obtained from getEntryList before the call still holds the old entries, and later adds start
     * a fresh ArrayList.
     */
    public AudioCaption clearEntry() { entry_ = java.util.Collections.emptyList(); return this; }
    public static AudioCaption parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (AudioCaption) new AudioCaption().mergeFrom(data);
    }
  }

  /**
   * One caption item with an optional string ID and title, each with its own has flag so that an
   * explicitly empty title can be told apart from none.
   */
  public static final class AudioCaptionEntry extends MessageMicro {
    public static final int ID_FIELD_NUMBER = 1;
    public static final int TITLE_FIELD_NUMBER = 2;
    private boolean hasId;
    private String id_ = "";
    public String getId() { return id_; }
    public boolean hasId() { return hasId; }
    public AudioCaptionEntry setId(String value) { hasId = true; id_ = value; return this; }
    private boolean hasTitle;
    private String title_ = "";
    public String getTitle() { return title_; }
    public boolean hasTitle() { return hasTitle; }
    public AudioCaptionEntry setTitle(String value) { hasTitle = true; title_ = value; return this; }
    public static AudioCaptionEntry parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (AudioCaptionEntry) new AudioCaptionEntry().mergeFrom(data);
    }
  }

  /**
   * Holds one string mid, returned as "" when absent. ExhibitWithResource carries these as a list
   * alongside the exhibit.
   */
  public static final class Entity extends MessageMicro {
    public static final int MID_FIELD_NUMBER = 1;
    private boolean hasMid;
    private String mid_ = "";
    public String getMid() { return mid_; }
    public static Entity parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (Entity) new Entity().mergeFrom(data);
    }
  }

  /**
   * The top-level description of one exhibit: string ID, metadata, a cover given as AssetInfo, one
   * ExhibitPanel with the visible layout, and a frontend.common extension holding full Asset
   * objects. ExhibitWithResource wraps an Exhibit with the assets, property specs, entities and
   * resources it refers to.
   */
  public static final class Exhibit extends MessageMicro {
    public static final int ID_FIELD_NUMBER = 1;
    public static final int METADATA_FIELD_NUMBER = 2;
    public static final int COVER_ASSET_FIELD_NUMBER = 3;
    public static final int PANEL_FIELD_NUMBER = 4;
    public static final int EXHIBIT_EXTENSION_FIELD_NUMBER = 5;
    private boolean hasId;
    private String id_ = "";
    public String getId() { return id_; }
    public boolean hasId() { return hasId; }
    public Exhibit setId(String value) { hasId = true; id_ = value; return this; }
    private boolean hasMetadata;
    private cultural.Metadata metadata_ = null;
    public cultural.Metadata getMetadata() { return metadata_; }
    public Exhibit setMetadata(cultural.Metadata value) { hasMetadata = true; metadata_ = value; return this; }
    /**
     * Drops the metadata reference and its flag together, so hasMetadata and getMetadata stay
     * consistent. The detached Metadata object is not modified.
     */
    public Exhibit clearMetadata() { hasMetadata = false; metadata_ = null; return this; }
    private boolean hasCoverAsset;
    private cultural.AssetInfo coverAsset_ = null;
    public cultural.AssetInfo getCoverAsset() { return coverAsset_; }
    public boolean hasCoverAsset() { return hasCoverAsset; }
    public Exhibit setCoverAsset(cultural.AssetInfo value) { hasCoverAsset = true; coverAsset_ = value; return this; }
    private boolean hasPanel;
    private cultural.ExhibitPanel panel_ = null;
    public cultural.ExhibitPanel getPanel() { return panel_; }
    public boolean hasPanel() { return hasPanel; }
    public Exhibit setPanel(cultural.ExhibitPanel value) { hasPanel = true; panel_ = value; return this; }
    private boolean hasExhibitExtension;
    /**
     * The extension type lives in the frontend.common namespace and carries a list of full Asset
     * messages. getExhibitExtension returns null unless hasExhibitExtension is true.
     */
    private cultural.frontend.common.ExhibitExtension exhibitExtension_ = null;
    public cultural.frontend.common.ExhibitExtension getExhibitExtension() { return exhibitExtension_; }
    public boolean hasExhibitExtension() { return hasExhibitExtension; }
    public static Exhibit parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (Exhibit) new Exhibit().mergeFrom(data);
    }
  }

  /**
   * Layout root of an exhibit. A panel holds Columns, each Column holds Cells, and each Cell
   * points at one asset plus its captions. Columns can also carry tour stop info and a style.
   */
  public static final class ExhibitPanel extends MessageMicro {
    public static final int COLUMN_FIELD_NUMBER = 1;
    private java.util.List<cultural.ExhibitPanel.Column> column_ = java.util.Collections.emptyList();
    public java.util.List<cultural.ExhibitPanel.Column> getColumnList() { return column_; }
    public int getColumnCount() { return column_.size(); }
    /**
     * Same lazy allocation as the other repeated fields: the first column turns the shared empty
     * list into an ArrayList, and later columns append in call order, which is also their order in
     * getColumnList.
     */
    public ExhibitPanel addColumn(cultural.ExhibitPanel.Column value) {
      if (column_.isEmpty()) {
        column_ = new java.util.ArrayList<cultural.ExhibitPanel.Column>();
      }
      column_.add(value);
      return this;
    }
    public static ExhibitPanel parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (ExhibitPanel) new ExhibitPanel().mergeFrom(data);
    }
    /**
     * One cell of a column: an AssetInfo reference, a TextValue caption, any number of
     * AudioCaption groups and StreetViewAnnotations, an optional video ID string, and a mobile
     * extension holding video caption information.
     */
    public static final class Cell extends MessageMicro {
      public static final int ASSET_FIELD_NUMBER = 1;
      public static final int CAPTION_FIELD_NUMBER = 2;
      public static final int AUDIO_CAPTION_FIELD_NUMBER = 3;
      public static final int STREETVIEW_ANNOTATION_FIELD_NUMBER = 4;
      public static final int YOUTUBE_ID_FIELD_NUMBER = 5;
      public static final int CELL_EXTENSION_FIELD_NUMBER = 6;
      private boolean hasAsset;
      private cultural.AssetInfo asset_ = null;
      public cultural.AssetInfo getAsset() { return asset_; }
      public boolean hasAsset() { return hasAsset; }
      public Cell setAsset(cultural.AssetInfo value) { hasAsset = true; asset_ = value; return this; }
      private boolean hasCaption;
      private cultural.TextValue caption_ = null;
      public cultural.TextValue getCaption() { return caption_; }
      public boolean hasCaption() { return hasCaption; }
      public Cell setCaption(cultural.TextValue value) { hasCaption = true; caption_ = value; return this; }
      /**
       * Audio captions are repeated inside the cell, and each AudioCaption is itself a list. For
       * example, two groups of three entries give getAudioCaptionCount() == 2 and six entries in
       * total.
       */
      private java.util.List<cultural.AudioCaption> audioCaption_ = java.util.Collections.emptyList();
      public java.util.List<cultural.AudioCaption> getAudioCaptionList() { return audioCaption_; }
      public int getAudioCaptionCount() { return audioCaption_.size(); }
      public cultural.AudioCaption getAudioCaption(int index) { return audioCaption_.get(index); }
      public Cell addAudioCaption(cultural.AudioCaption value) {
        if (audioCaption_.isEmpty()) {
          audioCaption_ = new java.util.ArrayList<cultural.AudioCaption>();
        }
        audioCaption_.add(value);
        return this;
      }
      /**
       * Reassigns the shared empty list, so audio caption lists handed out earlier keep their old
       * groups while this cell reports a count of 0.
       */
      public Cell clearAudioCaption() { audioCaption_ = java.util.Collections.emptyList(); return this; }
      /**
       * Annotations sit in the cell's own list, with no count or indexed getter; the returned list
       * is the live backing list once at least one annotation was added.
       */
      private java.util.List<cultural.StreetViewAnnotation> streetviewAnnotation_ = java.util.Collections.emptyList();
      public java.util.List<cultural.StreetViewAnnotation> getStreetviewAnnotationList() { return streetviewAnnotation_; }
      /**
       * The first annotation allocates the ArrayList; further calls append in order.
       */
      public Cell addStreetviewAnnotation(cultural.StreetViewAnnotation value) {
        if (streetviewAnnotation_.isEmpty()) {
          streetviewAnnotation_ = new java.util.ArrayList<cultural.StreetViewAnnotation>();
        }
        streetviewAnnotation_.add(value);
        return this;
      }
      private boolean hasYoutubeId;
      private String youtubeId_ = "";
      public String getYoutubeId() { return youtubeId_; }
      public boolean hasYoutubeId() { return hasYoutubeId; }
      public Cell setYoutubeId(String value) { hasYoutubeId = true; youtubeId_ = value; return this; }
      private boolean hasCellExtension;
      /**
       * The cell extension comes from the mobile namespace and holds one YoutubeInformation as
       * youtubeCaption. It is null until set or parsed.
       */
      private cultural.mobile.ExhibitPanelCellExtension cellExtension_ = null;
      public cultural.mobile.ExhibitPanelCellExtension getCellExtension() { return cellExtension_; }
      public Cell setCellExtension(cultural.mobile.ExhibitPanelCellExtension value) { hasCellExtension = true; cellExtension_ = value; return this; }
      public static Cell parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (Cell) new Cell().mergeFrom(data);
      }
    }

    /**
     * A column in the exhibit panel: an ordered list of cells, an optional TourStopInfo and an
     * optional Style. Cell order in the list is the order of addCell calls.
     */
    public static final class Column extends MessageMicro {
      public static final int CELL_FIELD_NUMBER = 1;
      public static final int STOP_INFO_FIELD_NUMBER = 2;
      public static final int STYLE_FIELD_NUMBER = 3;
      private java.util.List<cultural.ExhibitPanel.Cell> cell_ = java.util.Collections.emptyList();
      public java.util.List<cultural.ExhibitPanel.Cell> getCellList() { return cell_; }
      public int getCellCount() { return cell_.size(); }
      public cultural.ExhibitPanel.Cell getCell(int index) { return cell_.get(index); }
      public Column addCell(cultural.ExhibitPanel.Cell value) {
        if (cell_.isEmpty()) {
          cell_ = new java.util.ArrayList<cultural.ExhibitPanel.Cell>();
        }
        cell_.add(value);
        return this;
      }
      /**
       * Swaps in the shared empty list again, so getCellCount drops to 0 without touching cells
       * held elsewhere.
       */
      public Column clearCell() { cell_ = java.util.Collections.emptyList(); return this; }
      private boolean hasStopInfo;
      /**
       * Tour stop data attached to a column, pairing a cover asset, metadata, a path of locations
       * and a floor plan location. getStopInfo returns null unless hasStopInfo is true.
       */
      private cultural.TourStopInfo stopInfo_ = null;
      public cultural.TourStopInfo getStopInfo() { return stopInfo_; }
      public boolean hasStopInfo() { return hasStopInfo; }
      public Column setStopInfo(cultural.TourStopInfo value) { hasStopInfo = true; stopInfo_ = value; return this; }
      private boolean hasStyle;
      private cultural.ExhibitPanel.Column.Style style_ = null;
      public cultural.ExhibitPanel.Column.Style getStyle() { return style_; }
      public boolean hasStyle() { return hasStyle; }
      public Column setStyle(cultural.ExhibitPanel.Column.Style value) { hasStyle = true; style_ = value; return this; }
      public static Column parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (Column) new Column().mergeFrom(data);
      }
      /**
       * Holds a single int type whose values are not defined in this class. An unset style and a
       * style with type 0 read the same through getType, so hasType distinguishes them.
       */
      public static final class Style extends MessageMicro {
        public static final int TYPE_FIELD_NUMBER = 1;
        private boolean hasType;
        private int type_ = 0;
        public int getType() { return type_; }
        public boolean hasType() { return hasType; }
        public Style setType(int value) { hasType = true; type_ = value; return this; }
        public static Style parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (Style) new Style().mergeFrom(data);
        }
      }

    }

  }

  /**
   * A list of Entry items, each pairing a display string str with a url string. Property uses it
   * as its link value.
   */
  public static final class LinkValue extends MessageMicro {
    public static final int ENTRY_FIELD_NUMBER = 1;
    private java.util.List<cultural.LinkValue.Entry> entry_ = java.util.Collections.emptyList();
    public java.util.List<cultural.LinkValue.Entry> getEntryList() { return entry_; }
    public int getEntryCount() { return entry_.size(); }
    public cultural.LinkValue.Entry getEntry(int index) { return entry_.get(index); }
    public LinkValue addEntry(cultural.LinkValue.Entry value) {
      if (entry_.isEmpty()) {
        entry_ = new java.util.ArrayList<cultural.LinkValue.Entry>();
      }
      entry_.add(value);
      return this;
    }
    public LinkValue clearEntry() { entry_ = java.util.Collections.emptyList(); return this; }
    public static LinkValue parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (LinkValue) new LinkValue().mergeFrom(data);
    }
    /**
     * A single link. str and url each have their own flag, so an entry can carry text without a
     * URL or the reverse.
     */
    public static final class Entry extends MessageMicro {
      public static final int STR_FIELD_NUMBER = 1;
      public static final int URL_FIELD_NUMBER = 2;
      private boolean hasStr;
      private String str_ = "";
      public String getStr() { return str_; }
      public boolean hasStr() { return hasStr; }
      public Entry setStr(String value) { hasStr = true; str_ = value; return this; }
      private boolean hasUrl;
      private String url_ = "";
      public String getUrl() { return url_; }
      public boolean hasUrl() { return hasUrl; }
      public Entry setUrl(String value) { hasUrl = true; url_ = value; return this; }
      public static Entry parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (Entry) new Entry().mergeFrom(data);
      }
    }

  }

  /**
   * Pairs an optional place name, given as a TextValue, with optional coordinates. TourStopInfo
   * keeps a list of these as pathToThisStop, and Property can carry one as its location.
   */
  public static final class LocationValue extends MessageMicro {
    public static final int PLACE_NAME_FIELD_NUMBER = 1;
    public static final int COORDINATES_FIELD_NUMBER = 2;
    private boolean hasPlaceName;
    private cultural.TextValue placeName_ = null;
    public cultural.TextValue getPlaceName() { return placeName_; }
    public boolean hasPlaceName() { return hasPlaceName; }
    private boolean hasCoordinates;
    private cultural.LatLng coordinates_ = null;
    public cultural.LatLng getCoordinates() { return coordinates_; }
    public boolean hasCoordinates() { return hasCoordinates; }
    public LocationValue setCoordinates(cultural.LatLng value) { hasCoordinates = true; coordinates_ = value; return this; }
    public static LocationValue parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (LocationValue) new LocationValue().mergeFrom(data);
    }
  }

  /**
   * This LatLng is cultural.LatLng, holding two doubles, and is a different class from the beacon
   * model LatLng, which keeps E7 integers. Code importing both must qualify one of them.
   */
  public static final class LatLng extends MessageMicro {
    public static final int LAT_FIELD_NUMBER = 1;
    public static final int LNG_FIELD_NUMBER = 2;
    private boolean hasLat;
    /**
     * Both coordinates default to 0.0, and (0.0, 0.0) is itself a valid pair, so hasLat and hasLng
     * are the only way to tell an unset point from one at zero.
     */
    private double lat_ = 0.0;
    public double getLat() { return lat_; }
    public boolean hasLat() { return hasLat; }
    public LatLng setLat(double value) { hasLat = true; lat_ = value; return this; }
    private boolean hasLng;
    private double lng_ = 0.0;
    public double getLng() { return lng_; }
    public boolean hasLng() { return hasLng; }
    public LatLng setLng(double value) { hasLng = true; lng_ = value; return this; }
    public static LatLng parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (LatLng) new LatLng().mergeFrom(data);
    }
  }

  /**
   * Ordered list of Property items. The same Metadata type hangs off Asset, Exhibit and
   * TourStopInfo.
   */
  public static final class Metadata extends MessageMicro {
    public static final int PROPERTY_FIELD_NUMBER = 1;
    private java.util.List<cultural.Property> property_ = java.util.Collections.emptyList();
    public java.util.List<cultural.Property> getPropertyList() { return property_; }
    /**
     * Throws IndexOutOfBoundsException for an index outside the current list, including any index
     * while no property has been added.
     */
    public cultural.Property getProperty(int index) { return property_.get(index); }
    /**
     * Replaces an element in place. On the initial shared empty list, set is unsupported and
     * throws UnsupportedOperationException, so at least index + 1 properties must have been added
     * first. For example, after two addProperty calls, setProperty(1, p) replaces the second one,
     * while setProperty(2, p) throws IndexOutOfBoundsException.
     */
    public Metadata setProperty(int index, cultural.Property value) { property_.set(index, value); return this; }
    public Metadata addProperty(cultural.Property value) {
      if (property_.isEmpty()) {
        property_ = new java.util.ArrayList<cultural.Property>();
      }
      property_.add(value);
      return this;
    }
    /**
     * Resets the list by reassignment. A list obtained earlier from getPropertyList keeps its
     * properties.
     */
    public Metadata clearProperty() { property_ = java.util.Collections.emptyList(); return this; }
    public static Metadata parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (Metadata) new Metadata().mergeFrom(data);
    }
  }

  /**
   * Five floats describing a zoom and a region: zoom, x and y position, width and height. Floats
   * use the 32-bit fixed wire type 5, so ZOOM is tagged (1 << 3) | 5 = 13 and takes five bytes;
   * with all five fields set the message body is 25 bytes. AssetInfo and the microscope image
   * request both reuse this type.
   */
  public static final class MicroscopeZoom extends MessageMicro {
    public static final int ZOOM_FIELD_NUMBER = 1;
    public static final int X_POSITION_FIELD_NUMBER = 2;
    public static final int Y_POSITION_FIELD_NUMBER = 3;
    public static final int SIZE_WIDTH_FIELD_NUMBER = 4;
    public static final int SIZE_HEIGHT_FIELD_NUMBER = 5;
    private boolean hasZoom;
    private float zoom_ = 0f;
    public float getZoom() { return zoom_; }
    public MicroscopeZoom setZoom(float value) { hasZoom = true; zoom_ = value; return this; }
    private boolean hasXPosition;
    private float xPosition_ = 0f;
    public float getXPosition() { return xPosition_; }
    public MicroscopeZoom setXPosition(float value) { hasXPosition = true; xPosition_ = value; return this; }
    private boolean hasYPosition;
    private float yPosition_ = 0f;
    public float getYPosition() { return yPosition_; }
    public MicroscopeZoom setYPosition(float value) { hasYPosition = true; yPosition_ = value; return this; }
    private boolean hasSizeWidth;
    private float sizeWidth_ = 0f;
    public float getSizeWidth() { return sizeWidth_; }
    /**
     * Only the size fields expose presence. Zoom and the two positions read 0f both when unset and
     * when explicitly zero.
     */
    public boolean hasSizeWidth() { return hasSizeWidth; }
    public MicroscopeZoom setSizeWidth(float value) { hasSizeWidth = true; sizeWidth_ = value; return this; }
    private boolean hasSizeHeight;
    private float sizeHeight_ = 0f;
    public float getSizeHeight() { return sizeHeight_; }
    public boolean hasSizeHeight() { return hasSizeHeight; }
    public MicroscopeZoom setSizeHeight(float value) { hasSizeHeight = true; sizeHeight_ = value; return this; }
    public static MicroscopeZoom parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (MicroscopeZoom) new MicroscopeZoom().mergeFrom(data);
    }
  }

  /**
   * One metadata entry: a string key, a long schemaKeyHash, an int type, and separate value slots
   * for text, location, date, identifier, link and boolean. Each slot has its own flag. Setting
   * one slot does not clear another, so several can be present at once, and nothing here links the
   * int type to which slot is filled.
   */
  public static final class Property extends MessageMicro {
    public static final int KEY_FIELD_NUMBER = 1;
    public static final int SCHEMA_KEY_HASH_FIELD_NUMBER = 2;
    public static final int TYPE_FIELD_NUMBER = 3;
    public static final int TEXT_FIELD_NUMBER = 4;
    public static final int LOCATION_FIELD_NUMBER = 5;
    public static final int DATE_FIELD_NUMBER = 6;
    public static final int IDENTIFIER_FIELD_NUMBER = 7;
    public static final int LINK_FIELD_NUMBER = 8;
    public static final int BOOLEAN_FIELD_NUMBER = 9;
    private boolean hasKey;
    private String key_ = "";
    public String getKey() { return key_; }
    public Property setKey(String value) { hasKey = true; key_ = value; return this; }
    private boolean hasSchemaKeyHash;
    /**
     * schemaKeyHash is a long defaulting to 0L. Schema.PropertySpec carries a field of the same
     * name and type, so the two can be compared as plain long values.
     */
    private long schemaKeyHash_ = 0L;
    public long getSchemaKeyHash() { return schemaKeyHash_; }
    public Property setSchemaKeyHash(long value) { hasSchemaKeyHash = true; schemaKeyHash_ = value; return this; }
    private boolean hasType;
    private int type_ = 0;
    public int getType() { return type_; }
    public boolean hasType() { return hasType; }
    public Property setType(int value) { hasType = true; type_ = value; return this; }
    private boolean hasText;
    private cultural.TextValue text_ = null;
    public cultural.TextValue getText() { return text_; }
    public boolean hasText() { return hasText; }
    public Property setText(cultural.TextValue value) { hasText = true; text_ = value; return this; }
    private boolean hasLocation;
    private cultural.LocationValue location_ = null;
    public cultural.LocationValue getLocation() { return location_; }
    public boolean hasLocation() { return hasLocation; }
    /**
     * The date slot is a nested DateValue, read as null unless hasDate is true.
     */
    private boolean hasDate;
    private cultural.Property.DateValue date_ = null;
    public cultural.Property.DateValue getDate() { return date_; }
    public boolean hasDate() { return hasDate; }
    private boolean hasIdentifier;
    private cultural.Property.IdentifierValue identifier_ = null;
    public cultural.Property.IdentifierValue getIdentifier() { return identifier_; }
    public boolean hasIdentifier() { return hasIdentifier; }
    /**
     * The identifier is a nested message wrapping one string rather than a bare string, so an
     * absent identifier (null) stays distinct from an empty one.
     */
    public Property setIdentifier(cultural.Property.IdentifierValue value) { hasIdentifier = true; identifier_ = value; return this; }
    private boolean hasLink;
    private cultural.LinkValue link_ = null;
    public cultural.LinkValue getLink() { return link_; }
    public boolean hasLink() { return hasLink; }
    private boolean hasBoolean;
    private cultural.Property.BooleanValue boolean_ = null;
    public cultural.Property.BooleanValue getBoolean() { return boolean_; }
    /**
     * The boolean slot wraps the flag in BooleanValue. A Property can therefore carry an explicit
     * false, a BooleanValue whose value is false, which stays distinguishable from no boolean at
     * all, where getBoolean returns null.
     */
    public Property setBoolean(cultural.Property.BooleanValue value) { hasBoolean = true; boolean_ = value; return this; }
    public static Property parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (Property) new Property().mergeFrom(data);
    }
    /**
     * A date given as a display TextValue plus a raw dateStr string. Each has its own presence
     * flag.
     */
    public static final class DateValue extends MessageMicro {
      public static final int DISPLAY_TEXT_FIELD_NUMBER = 1;
      public static final int DATE_STR_FIELD_NUMBER = 2;
      private boolean hasDisplayText;
      private cultural.TextValue displayText_ = null;
      public cultural.TextValue getDisplayText() { return displayText_; }
      public boolean hasDisplayText() { return hasDisplayText; }
      private boolean hasDateStr;
      private String dateStr_ = "";
      public String getDateStr() { return dateStr_; }
      public boolean hasDateStr() { return hasDateStr; }
      public static DateValue parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (DateValue) new DateValue().mergeFrom(data);
      }
    }

    /**
     * Holds a single str value. hasStr separates an explicit "" from an unset identifier.
     */
    public static final class IdentifierValue extends MessageMicro {
      public static final int STR_FIELD_NUMBER = 1;
      private boolean hasStr;
      private String str_ = "";
      public String getStr() { return str_; }
      public boolean hasStr() { return hasStr; }
      public IdentifierValue setStr(String value) { hasStr = true; str_ = value; return this; }
      public static IdentifierValue parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (IdentifierValue) new IdentifierValue().mergeFrom(data);
      }
    }

    /**
     * Wraps one boolean. Its own flag records whether value was set, and getValue falls back to
     * false.
     */
    public static final class BooleanValue extends MessageMicro {
      public static final int VALUE_FIELD_NUMBER = 1;
      private boolean hasValue;
      private boolean value_ = false;
      public boolean getValue() { return value_; }
      public BooleanValue setValue(boolean value) { hasValue = true; value_ = value; return this; }
      public static BooleanValue parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (BooleanValue) new BooleanValue().mergeFrom(data);
      }
    }

  }

  /**
   * Schema declares no fields of its own and only namespaces PropertySpec, which
   * ExhibitWithResource carries as a list.
   */
  public static final class Schema extends MessageMicro {
    /**
     * Describes one property kind: the long schemaKeyHash, a TextValue display name, and an int
     * display score defaulting to 0.
     */
    public static final class PropertySpec extends MessageMicro {
      public static final int SCHEMA_KEY_HASH_FIELD_NUMBER = 1;
      public static final int DISPLAY_NAME_FIELD_NUMBER = 2;
      public static final int DISPLAY_SCORE_FIELD_NUMBER = 3;
      private boolean hasSchemaKeyHash;
      private long schemaKeyHash_ = 0L;
      public long getSchemaKeyHash() { return schemaKeyHash_; }
      public PropertySpec setSchemaKeyHash(long value) { hasSchemaKeyHash = true; schemaKeyHash_ = value; return this; }
      private boolean hasDisplayName;
      private cultural.TextValue displayName_ = null;
      public cultural.TextValue getDisplayName() { return displayName_; }
      public boolean hasDisplayName() { return hasDisplayName; }
      public PropertySpec setDisplayName(cultural.TextValue value) { hasDisplayName = true; displayName_ = value; return this; }
      private boolean hasDisplayScore;
      /**
       * The display score reads 0 both when unset and when set to 0, since only displayName
       * exposes presence in this class.
       */
      private int displayScore_ = 0;
      public int getDisplayScore() { return displayScore_; }
      public PropertySpec setDisplayScore(int value) { hasDisplayScore = true; displayScore_ = value; return this; }
      public static PropertySpec parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (PropertySpec) new PropertySpec().mergeFrom(data);
      }
    }

  }

  /**
   * Parameters for a static map: a centre point as cultural.LatLng, an int zoom, and pixel width
   * and height. getMapCentre returns null until the centre is parsed.
   */
  public static final class StaticMapInfo extends MessageMicro {
    public static final int MAP_CENTRE_FIELD_NUMBER = 1;
    public static final int ZOOM_FIELD_NUMBER = 2;
    public static final int PIXEL_WIDTH_FIELD_NUMBER = 3;
    public static final int PIXEL_HEIGHT_FIELD_NUMBER = 4;
    private boolean hasMapCentre;
    private cultural.LatLng mapCentre_ = null;
    public cultural.LatLng getMapCentre() { return mapCentre_; }
    private boolean hasZoom;
    private int zoom_ = 0;
    public int getZoom() { return zoom_; }
    public StaticMapInfo setZoom(int value) { hasZoom = true; zoom_ = value; return this; }
    private boolean hasPixelWidth;
    private int pixelWidth_ = 0;
    public int getPixelWidth() { return pixelWidth_; }
    private boolean hasPixelHeight;
    private int pixelHeight_ = 0;
    public int getPixelHeight() { return pixelHeight_; }
    public static StaticMapInfo parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (StaticMapInfo) new StaticMapInfo().mergeFrom(data);
    }
  }

  /**
   * Places one Content item at one StreetViewLocation. A Cell can hold any number of these through
   * addStreetviewAnnotation.
   */
  public static final class StreetViewAnnotation extends MessageMicro {
    public static final int STREETVIEW_POINT_FIELD_NUMBER = 1;
    public static final int CONTENT_FIELD_NUMBER = 2;
    private boolean hasStreetviewPoint;
    private cultural.StreetViewLocation streetviewPoint_ = null;
    public cultural.StreetViewLocation getStreetviewPoint() { return streetviewPoint_; }
    public StreetViewAnnotation setStreetviewPoint(cultural.StreetViewLocation value) { hasStreetviewPoint = true; streetviewPoint_ = value; return this; }
    private boolean hasContent;
    private cultural.StreetViewAnnotation.Content content_ = null;
    public cultural.StreetViewAnnotation.Content getContent() { return content_; }
    public boolean hasContent() { return hasContent; }
    public StreetViewAnnotation setContent(cultural.StreetViewAnnotation.Content value) { hasContent = true; content_ = value; return this; }
    public static StreetViewAnnotation parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (StreetViewAnnotation) new StreetViewAnnotation().mergeFrom(data);
    }
    /**
     * An int type together with a TextValue text, both optional. The meaning of the type values is
     * not defined in this class.
     */
    public static final class Content extends MessageMicro {
      public static final int TYPE_FIELD_NUMBER = 1;
      public static final int TEXT_FIELD_NUMBER = 2;
      private boolean hasType;
      private int type_ = 0;
      public int getType() { return type_; }
      public boolean hasType() { return hasType; }
      public Content setType(int value) { hasType = true; type_ = value; return this; }
      private boolean hasText;
      private cultural.TextValue text_ = null;
      public cultural.TextValue getText() { return text_; }
      public boolean hasText() { return hasText; }
      public Content setText(cultural.TextValue value) { hasText = true; text_ = value; return this; }
      public static Content parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (Content) new Content().mergeFrom(data);
      }
    }

  }

  /**
   * A street view position: panorama ID, coordinates, heading, pitch, and vertical and horizontal
   * field of view in degrees. It is referenced from AssetInfo, StreetViewData,
   * StreetViewAnnotation, GetResourceRequest.StreetView and Resource.StaticStreetView.
   */
  public static final class StreetViewLocation extends MessageMicro {
    public static final int PANORAMA_ID_FIELD_NUMBER = 1;
    public static final int COORDINATES_FIELD_NUMBER = 2;
    public static final int HEADING_FIELD_NUMBER = 3;
    public static final int PITCH_FIELD_NUMBER = 4;
    public static final int FOV_DEGREES_FIELD_NUMBER = 5;
    public static final int HORZ_FOV_DEGREES_FIELD_NUMBER = 6;
    private boolean hasPanoramaId;
    private String panoramaId_ = "";
    public String getPanoramaId() { return panoramaId_; }
    public boolean hasPanoramaId() { return hasPanoramaId; }
    public StreetViewLocation setPanoramaId(String value) { hasPanoramaId = true; panoramaId_ = value; return this; }
    private boolean hasCoordinates;
    private cultural.LatLng coordinates_ = null;
    public cultural.LatLng getCoordinates() { return coordinates_; }
    public boolean hasCoordinates() { return hasCoordinates; }
    public StreetViewLocation setCoordinates(cultural.LatLng value) { hasCoordinates = true; coordinates_ = value; return this; }
    private boolean hasHeading;
    /**
     * Heading and pitch are doubles defaulting to 0.0, with no presence query here. An unset
     * heading therefore reads the same as a heading of exactly 0.
     */
    private double heading_ = 0.0;
    public double getHeading() { return heading_; }
    public StreetViewLocation setHeading(double value) { hasHeading = true; heading_ = value; return this; }
    private boolean hasPitch;
    private double pitch_ = 0.0;
    public double getPitch() { return pitch_; }
    public StreetViewLocation setPitch(double value) { hasPitch = true; pitch_ = value; return this; }
    /**
     * Both field-of-view values carry has queries, so callers can fall back to their own default
     * when hasFovDegrees or hasHorzFovDegrees is false rather than using 0.0.
     */
    private boolean hasFovDegrees;
    private double fovDegrees_ = 0.0;
    public double getFovDegrees() { return fovDegrees_; }
    public boolean hasFovDegrees() { return hasFovDegrees; }
    public StreetViewLocation setFovDegrees(double value) { hasFovDegrees = true; fovDegrees_ = value; return this; }
    private boolean hasHorzFovDegrees;
    private double horzFovDegrees_ = 0.0;
    public double getHorzFovDegrees() { return horzFovDegrees_; }
    public boolean hasHorzFovDegrees() { return hasHorzFovDegrees; }
    public StreetViewLocation setHorzFovDegrees(double value) { hasHorzFovDegrees = true; horzFovDegrees_ = value; return this; }
    public static StreetViewLocation parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (StreetViewLocation) new StreetViewLocation().mergeFrom(data);
    }
  }

  /**
   * Text stored as a list of Entry items, each with a string and an optional mobile extension.
   * Captions, place names, display names and date labels all use this type.
   */
  public static final class TextValue extends MessageMicro {
    public static final int ENTRY_FIELD_NUMBER = 1;
    private java.util.List<cultural.TextValue.Entry> entry_ = java.util.Collections.emptyList();
    public java.util.List<cultural.TextValue.Entry> getEntryList() { return entry_; }
    public int getEntryCount() { return entry_.size(); }
    public cultural.TextValue.Entry getEntry(int index) { return entry_.get(index); }
    /**
     * Lazy allocation as elsewhere. Entries keep insertion order, so getEntry(0) is always the
     * first entry added or parsed.
     */
    public TextValue addEntry(cultural.TextValue.Entry value) {
      if (entry_.isEmpty()) {
        entry_ = new java.util.ArrayList<cultural.TextValue.Entry>();
      }
      entry_.add(value);
      return this;
    }
    public TextValue clearEntry() { entry_ = java.util.Collections.emptyList(); return this; }
    public static TextValue parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (TextValue) new TextValue().mergeFrom(data);
    }
    /**
     * One text entry: str, plus a mobile extension that can give a text-to-speech ID and duration
     * for it.
     */
    public static final class Entry extends MessageMicro {
      public static final int STR_FIELD_NUMBER = 1;
      public static final int TEXT_VALUE_ENTRY_EXTENSION_FIELD_NUMBER = 2;
      private boolean hasStr;
      private String str_ = "";
      public String getStr() { return str_; }
      public boolean hasStr() { return hasStr; }
      public Entry setStr(String value) { hasStr = true; str_ = value; return this; }
      private boolean hasTextValueEntryExtension;
      private cultural.mobile.TextValueEntryExtension textValueEntryExtension_ = null;
      public cultural.mobile.TextValueEntryExtension getTextValueEntryExtension() { return textValueEntryExtension_; }
      public boolean hasTextValueEntryExtension() { return hasTextValueEntryExtension; }
      public static Entry parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (Entry) new Entry().mergeFrom(data);
      }
    }

  }

  /**
   * Data for one tour stop: a cover AssetInfo, metadata, an ordered path of LocationValue points
   * leading to this stop, and a floor plan location. It is attached to an ExhibitPanel.Column.
   */
  public static final class TourStopInfo extends MessageMicro {
    public static final int COVER_FIELD_NUMBER = 1;
    public static final int METADATA_FIELD_NUMBER = 2;
    public static final int PATH_TO_THIS_STOP_FIELD_NUMBER = 3;
    public static final int FLOOR_PLAN_LOCATION_FIELD_NUMBER = 4;
    private boolean hasCover;
    private cultural.AssetInfo cover_ = null;
    public cultural.AssetInfo getCover() { return cover_; }
    public boolean hasCover() { return hasCover; }
    public TourStopInfo setCover(cultural.AssetInfo value) { hasCover = true; cover_ = value; return this; }
    /**
     * Clears cover and flag together. A cover AssetInfo obtained before the call is not altered.
     */
    public TourStopInfo clearCover() { hasCover = false; cover_ = null; return this; }
    private boolean hasMetadata;
    private cultural.Metadata metadata_ = null;
    public cultural.Metadata getMetadata() { return metadata_; }
    public TourStopInfo setMetadata(cultural.Metadata value) { hasMetadata = true; metadata_ = value; return this; }
    public TourStopInfo clearMetadata() { hasMetadata = false; metadata_ = null; return this; }
    /**
     * The path is a repeated LocationValue list, exposed only through its live getter. It is the
     * shared empty list when no points were parsed.
     */
    private java.util.List<cultural.LocationValue> pathToThisStop_ = java.util.Collections.emptyList();
    public java.util.List<cultural.LocationValue> getPathToThisStopList() { return pathToThisStop_; }
    private boolean hasFloorPlanLocation;
    private cultural.LatLng floorPlanLocation_ = null;
    public boolean hasFloorPlanLocation() { return hasFloorPlanLocation; }
    public static TourStopInfo parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
      return (TourStopInfo) new TourStopInfo().mergeFrom(data);
    }
  }

  /**
   * Namespace for the frontend.common messages. The private constructors on this class and on
   * common mean neither can be instantiated.
   */
  public static final class frontend {
    private frontend() {}
    public static final class common {
      private common() {}
      /**
       * Carries full Asset objects for an exhibit. Exhibit itself links to it through
       * exhibitExtension, while panel cells refer to assets only through AssetInfo.
       */
      public static final class ExhibitExtension extends MessageMicro {
        public static final int ASSET_FIELD_NUMBER = 1;
        private java.util.List<cultural.Asset> asset_ = java.util.Collections.emptyList();
        public java.util.List<cultural.Asset> getAssetList() { return asset_; }
        public cultural.Asset getAsset(int index) { return asset_.get(index); }
        /**
         * In-place replacement. It requires index < getAssetList().size(); on the untouched shared
         * empty list the call throws UnsupportedOperationException.
         */
        public ExhibitExtension setAsset(int index, cultural.Asset value) { asset_.set(index, value); return this; }
        public ExhibitExtension addAsset(cultural.Asset value) {
          if (asset_.isEmpty()) {
            asset_ = new java.util.ArrayList<cultural.Asset>();
          }
          asset_.add(value);
          return this;
        }
        public static ExhibitExtension parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (ExhibitExtension) new ExhibitExtension().mergeFrom(data);
        }
      }

    }

  }

  /**
   * Namespace for client log messages. Event and MobileClientLog are reachable as
   * cultural.logs.Event and cultural.logs.MobileClientLog.
   */
  public static final class logs {
    private logs() {}
    /**
     * One logged event: an int event type, exhibit and asset IDs, a cell number, a millisecond
     * timestamp as a long, and two int latency values. Only the IDs offer getters here, so the
     * remaining values are write-only from this class.
     */
    public static final class Event extends MessageMicro {
      public static final int EVENT_TYPE_FIELD_NUMBER = 1;
      public static final int EXHIBIT_ID_FIELD_NUMBER = 2;
      public static final int ASSET_ID_FIELD_NUMBER = 3;
      public static final int CELL_NUM_FIELD_NUMBER = 4;
      /**
       * The timestamp is a long, so millisecond values beyond the int range fit. The other numeric
       * fields are ints defaulting to 0.
       */
      public static final int TIMESTAMP_MS_FIELD_NUMBER = 5;
      public static final int LATENCY_FIELD_NUMBER = 6;
      public static final int LATENCY_FACTOR_FIELD_NUMBER = 7;
      private boolean hasEventType;
      private int eventType_ = 0;
      public Event setEventType(int value) { hasEventType = true; eventType_ = value; return this; }
      private boolean hasExhibitId;
      private String exhibitId_ = "";
      public String getExhibitId() { return exhibitId_; }
      public boolean hasExhibitId() { return hasExhibitId; }
      public Event setExhibitId(String value) { hasExhibitId = true; exhibitId_ = value; return this; }
      private boolean hasAssetId;
      private String assetId_ = "";
      public String getAssetId() { return assetId_; }
      public boolean hasAssetId() { return hasAssetId; }
      public Event setAssetId(String value) { hasAssetId = true; assetId_ = value; return this; }
      private boolean hasCellNum;
      private int cellNum_ = 0;
      public Event setCellNum(int value) { hasCellNum = true; cellNum_ = value; return this; }
      private boolean hasTimestampMs;
      private long timestampMs_ = 0L;
      public Event setTimestampMs(long value) { hasTimestampMs = true; timestampMs_ = value; return this; }
      private boolean hasLatency;
      private int latency_ = 0;
      public Event setLatency(int value) { hasLatency = true; latency_ = value; return this; }
      private boolean hasLatencyFactor;
      private int latencyFactor_ = 0;
      public Event setLatencyFactor(int value) { hasLatencyFactor = true; latencyFactor_ = value; return this; }
      public static Event parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (Event) new Event().mergeFrom(data);
      }
    }

    /**
     * Batches events for one installation, together with its install ID, protocol type and
     * application version code. LogRequest in turn carries a list of these batches.
     */
    public static final class MobileClientLog extends MessageMicro {
      public static final int EVENT_FIELD_NUMBER = 1;
      public static final int INSTALL_ID_FIELD_NUMBER = 2;
      public static final int PROTOCOL_TYPE_FIELD_NUMBER = 3;
      public static final int APPLICATION_VERSION_CODE_FIELD_NUMBER = 4;
      /**
       * Events only grow through addEvent, and the list keeps call order. The first add replaces
       * the shared empty list with an ArrayList.
       */
      private java.util.List<cultural.logs.Event> event_ = java.util.Collections.emptyList();
      public MobileClientLog addEvent(cultural.logs.Event value) {
        if (event_.isEmpty()) {
          event_ = new java.util.ArrayList<cultural.logs.Event>();
        }
        event_.add(value);
        return this;
      }
      private boolean hasInstallId;
      private String installId_ = "";
      public String getInstallId() { return installId_; }
      public MobileClientLog setInstallId(String value) { hasInstallId = true; installId_ = value; return this; }
      private boolean hasProtocolType;
      private int protocolType_ = 0;
      public int getProtocolType() { return protocolType_; }
      public MobileClientLog setProtocolType(int value) { hasProtocolType = true; protocolType_ = value; return this; }
      private boolean hasApplicationVersionCode;
      private int applicationVersionCode_ = 0;
      public int getApplicationVersionCode() { return applicationVersionCode_; }
      public MobileClientLog setApplicationVersionCode(int value) { hasApplicationVersionCode = true; applicationVersionCode_ = value; return this; }
      public static MobileClientLog parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (MobileClientLog) new MobileClientLog().mergeFrom(data);
      }
    }

  }

  /**
   * Namespace for the messages the mobile client exchanges. The private constructor prevents
   * instances, as with the other namespaces.
   */
  public static final class mobile {
    private mobile() {}
    /**
     * Describes the client application: ID, version code, channel, install ID, protocol type, a
     * long tour player code, current and previous GCM registration IDs, and an offline street view
     * flag. RequestHeader carries it next to Device.
     */
    public static final class Application extends MessageMicro {
      public static final int APPLICATION_ID_FIELD_NUMBER = 1;
      public static final int APPLICATION_VERSION_CODE_FIELD_NUMBER = 2;
      public static final int CHANNEL_FIELD_NUMBER = 3;
      public static final int INSTALL_ID_FIELD_NUMBER = 4;
      public static final int PROTOCOL_TYPE_FIELD_NUMBER = 5;
      public static final int TOUR_PLAYER_CODE_FIELD_NUMBER = 6;
      public static final int GCM_REGISTRATION_ID_FIELD_NUMBER = 7;
      public static final int PREVIOUS_GCM_REGISTRATION_ID_FIELD_NUMBER = 8;
      public static final int USE_OFFLINE_STREETVIEW_FIELD_NUMBER = 9;
      private boolean hasApplicationId;
      private String applicationId_ = "";
      public Application setApplicationId(String value) { hasApplicationId = true; applicationId_ = value; return this; }
      private boolean hasApplicationVersionCode;
      private int applicationVersionCode_ = 0;
      public int getApplicationVersionCode() { return applicationVersionCode_; }
      public Application setApplicationVersionCode(int value) { hasApplicationVersionCode = true; applicationVersionCode_ = value; return this; }
      private boolean hasChannel;
      private String channel_ = "";
      public Application setChannel(String value) { hasChannel = true; channel_ = value; return this; }
      private boolean hasInstallId;
      private String installId_ = "";
      public String getInstallId() { return installId_; }
      public Application setInstallId(String value) { hasInstallId = true; installId_ = value; return this; }
      private boolean hasProtocolType;
      private int protocolType_ = 0;
      public int getProtocolType() { return protocolType_; }
      public Application setProtocolType(int value) { hasProtocolType = true; protocolType_ = value; return this; }
      private boolean hasTourPlayerCode;
      /**
       * The tour player code is a long and defaults to 0L when never set.
       */
      private long tourPlayerCode_ = 0L;
      public Application setTourPlayerCode(long value) { hasTourPlayerCode = true; tourPlayerCode_ = value; return this; }
      private boolean hasGcmRegistrationId;
      private String gcmRegistrationId_ = "";
      public Application setGcmRegistrationId(String value) { hasGcmRegistrationId = true; gcmRegistrationId_ = value; return this; }
      /**
       * The previous registration ID is a separate field from the current one, so both can be sent
       * in the same message.
       */
      private boolean hasPreviousGcmRegistrationId;
      private String previousGcmRegistrationId_ = "";
      public Application setPreviousGcmRegistrationId(String value) { hasPreviousGcmRegistrationId = true; previousGcmRegistrationId_ = value; return this; }
      private boolean hasUseOfflineStreetview;
      private boolean useOfflineStreetview_ = false;
      public Application setUseOfflineStreetview(boolean value) { hasUseOfflineStreetview = true; useOfflineStreetview_ = value; return this; }
      public static Application parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (Application) new Application().mergeFrom(data);
      }
    }

    /**
     * A titled link with two optional strings. DynamicPartnerData keeps a list of these as
     * customLinks.
     */
    public static final class CustomLink extends MessageMicro {
      public static final int TITLE_FIELD_NUMBER = 1;
      public static final int URL_FIELD_NUMBER = 2;
      private boolean hasTitle;
      private String title_ = "";
      public String getTitle() { return title_; }
      public boolean hasTitle() { return hasTitle; }
      public CustomLink setTitle(String value) { hasTitle = true; title_ = value; return this; }
      private boolean hasUrl;
      private String url_ = "";
      public String getUrl() { return url_; }
      public boolean hasUrl() { return hasUrl; }
      public CustomLink setUrl(String value) { hasUrl = true; url_ = value; return this; }
      public static CustomLink parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (CustomLink) new CustomLink().mergeFrom(data);
      }
    }

    /**
     * Describes the device: platform ID and version, model, locale, screen size in pixels and dp,
     * and an int network type. It goes into RequestHeader alongside Application.
     */
    public static final class Device extends MessageMicro {
      public static final int PLATFORM_ID_FIELD_NUMBER = 1;
      public static final int PLATFORM_VERSION_FIELD_NUMBER = 2;
      public static final int MODEL_FIELD_NUMBER = 3;
      public static final int LOCALE_FIELD_NUMBER = 4;
      public static final int SCREEN_WIDTH_FIELD_NUMBER = 5;
      public static final int SCREEN_HEIGHT_FIELD_NUMBER = 6;
      public static final int SCREEN_WIDTH_DP_FIELD_NUMBER = 7;
      public static final int SCREEN_HEIGHT_DP_FIELD_NUMBER = 8;
      public static final int NETWORK_TYPE_FIELD_NUMBER = 9;
      private boolean hasPlatformId;
      private String platformId_ = "";
      public Device setPlatformId(String value) { hasPlatformId = true; platformId_ = value; return this; }
      private boolean hasPlatformVersion;
      private String platformVersion_ = "";
      public Device setPlatformVersion(String value) { hasPlatformVersion = true; platformVersion_ = value; return this; }
      private boolean hasModel;
      private String model_ = "";
      public Device setModel(String value) { hasModel = true; model_ = value; return this; }
      private boolean hasLocale;
      private String locale_ = "";
      public String getLocale() { return locale_; }
      public Device setLocale(String value) { hasLocale = true; locale_ = value; return this; }
      private boolean hasScreenWidth;
      private int screenWidth_ = 0;
      public int getScreenWidth() { return screenWidth_; }
      public Device setScreenWidth(int value) { hasScreenWidth = true; screenWidth_ = value; return this; }
      private boolean hasScreenHeight;
      private int screenHeight_ = 0;
      public Device setScreenHeight(int value) { hasScreenHeight = true; screenHeight_ = value; return this; }
      private boolean hasScreenWidthDp;
      private int screenWidthDp_ = 0;
      public Device setScreenWidthDp(int value) { hasScreenWidthDp = true; screenWidthDp_ = value; return this; }
      private boolean hasScreenHeightDp;
      private int screenHeightDp_ = 0;
      public Device setScreenHeightDp(int value) { hasScreenHeightDp = true; screenHeightDp_ = value; return this; }
      private boolean hasNetworkType;
      private int networkType_ = 0;
      public Device setNetworkType(int value) { hasNetworkType = true; networkType_ = value; return this; }
      /**
       * Returns the network type to its unset state, with flag false and value 0, so the field
       * drops out of the message as if never set.
       */
      public Device clearNetworkType() { hasNetworkType = false; networkType_ = 0; return this; }
      public static Device parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (Device) new Device().mergeFrom(data);
      }
    }

    /**
     * Partner information: a hash string, address, locale, opening hours, website URL, phone
     * number, a share base URL and a list of CustomLinks. GetDynamicPartnerDataResponse carries
     * one of these.
     */
    public static final class DynamicPartnerData extends MessageMicro {
      public static final int PARTNER_DATA_HASH_FIELD_NUMBER = 1;
      public static final int ADDRESS_FIELD_NUMBER = 2;
      public static final int LOCALE_FIELD_NUMBER = 3;
      public static final int OPENING_HOURS_FIELD_NUMBER = 4;
      public static final int MAIN_WEBSITE_URL_FIELD_NUMBER = 5;
      public static final int PHONE_NUMBER_FIELD_NUMBER = 6;
      public static final int SHARE_BASE_URL_FIELD_NUMBER = 7;
      public static final int CUSTOM_LINKS_FIELD_NUMBER = 8;
      /**
       * The request message carries a partnerDataHash field of the same name and type, so a hash
       * read from a stored response can be copied into the next request unchanged.
       */
      private boolean hasPartnerDataHash;
      private String partnerDataHash_ = "";
      public String getPartnerDataHash() { return partnerDataHash_; }
      public boolean hasPartnerDataHash() { return hasPartnerDataHash; }
      public DynamicPartnerData setPartnerDataHash(String value) { hasPartnerDataHash = true; partnerDataHash_ = value; return this; }
      private boolean hasAddress;
      private String address_ = "";
      public String getAddress() { return address_; }
      public DynamicPartnerData setAddress(String value) { hasAddress = true; address_ = value; return this; }
      private boolean hasLocale;
      private String locale_ = "";
      public String getLocale() { return locale_; }
      public DynamicPartnerData setLocale(String value) { hasLocale = true; locale_ = value; return this; }
      private boolean hasOpeningHours;
      private String openingHours_ = "";
      public String getOpeningHours() { return openingHours_; }
      public DynamicPartnerData setOpeningHours(String value) { hasOpeningHours = true; openingHours_ = value; return this; }
      private boolean hasMainWebsiteUrl;
      private String mainWebsiteUrl_ = "";
      public String getMainWebsiteUrl() { return mainWebsiteUrl_; }
      public DynamicPartnerData setMainWebsiteUrl(String value) { hasMainWebsiteUrl = true; mainWebsiteUrl_ = value; return this; }
      private boolean hasPhoneNumber;
      private String phoneNumber_ = "";
      public String getPhoneNumber() { return phoneNumber_; }
      public DynamicPartnerData setPhoneNumber(String value) { hasPhoneNumber = true; phoneNumber_ = value; return this; }
      private boolean hasShareBaseUrl;
      private String shareBaseUrl_ = "";
      public String getShareBaseUrl() { return shareBaseUrl_; }
      public DynamicPartnerData setShareBaseUrl(String value) { hasShareBaseUrl = true; shareBaseUrl_ = value; return this; }
      /**
       * Custom links keep their insertion order. getCustomLinksCount reads the live size of
       * whichever list is current.
       */
      private java.util.List<cultural.mobile.CustomLink> customLinks_ = java.util.Collections.emptyList();
      public java.util.List<cultural.mobile.CustomLink> getCustomLinksList() { return customLinks_; }
      public int getCustomLinksCount() { return customLinks_.size(); }
      public DynamicPartnerData addCustomLinks(cultural.mobile.CustomLink value) {
        if (customLinks_.isEmpty()) {
          customLinks_ = new java.util.ArrayList<cultural.mobile.CustomLink>();
        }
        customLinks_.add(value);
        return this;
      }
      public static DynamicPartnerData parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (DynamicPartnerData) new DynamicPartnerData().mergeFrom(data);
      }
    }

    /**
     * Mobile-only extension of a panel cell. It holds one YoutubeInformation, which is null until
     * set or parsed.
     */
    public static final class ExhibitPanelCellExtension extends MessageMicro {
      public static final int YOUTUBE_CAPTION_FIELD_NUMBER = 1;
      private boolean hasYoutubeCaption;
      private cultural.mobile.YoutubeInformation youtubeCaption_ = null;
      public cultural.mobile.YoutubeInformation getYoutubeCaption() { return youtubeCaption_; }
      public boolean hasYoutubeCaption() { return hasYoutubeCaption; }
      public ExhibitPanelCellExtension setYoutubeCaption(cultural.mobile.YoutubeInformation value) { hasYoutubeCaption = true; youtubeCaption_ = value; return this; }
      public static ExhibitPanelCellExtension parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (ExhibitPanelCellExtension) new ExhibitPanelCellExtension().mergeFrom(data);
      }
    }

    /**
     * Bundles one Exhibit with everything listed beside it: full assets, schema property specs,
     * entities and resources. GetExhibitResponse carries one of these, and GetExhibitListResponse
     * carries a list.
     */
    public static final class ExhibitWithResource extends MessageMicro {
      public static final int EXHIBIT_FIELD_NUMBER = 1;
      public static final int ASSET_FIELD_NUMBER = 2;
      public static final int PROPERTY_SPEC_FIELD_NUMBER = 3;
      public static final int ENTITY_FIELD_NUMBER = 4;
      public static final int RESOURCE_FIELD_NUMBER = 5;
      private boolean hasExhibit;
      private cultural.Exhibit exhibit_ = null;
      public cultural.Exhibit getExhibit() { return exhibit_; }
      public ExhibitWithResource setExhibit(cultural.Exhibit value) { hasExhibit = true; exhibit_ = value; return this; }
      private java.util.List<cultural.Asset> asset_ = java.util.Collections.emptyList();
      public java.util.List<cultural.Asset> getAssetList() { return asset_; }
      public cultural.Asset getAsset(int index) { return asset_.get(index); }
      /**
       * Replaces asset index in place. It needs at least index + 1 assets already added; on the
       * initial empty list it throws UnsupportedOperationException.
       */
      public ExhibitWithResource setAsset(int index, cultural.Asset value) { asset_.set(index, value); return this; }
      public ExhibitWithResource addAsset(cultural.Asset value) {
        if (asset_.isEmpty()) {
          asset_ = new java.util.ArrayList<cultural.Asset>();
        }
        asset_.add(value);
        return this;
      }
      /**
       * Property specs accumulate in add order. getPropertySpecCount reflects the live list.
       */
      private java.util.List<cultural.Schema.PropertySpec> propertySpec_ = java.util.Collections.emptyList();
      public java.util.List<cultural.Schema.PropertySpec> getPropertySpecList() { return propertySpec_; }
      public int getPropertySpecCount() { return propertySpec_.size(); }
      public ExhibitWithResource addPropertySpec(cultural.Schema.PropertySpec value) {
        if (propertySpec_.isEmpty()) {
          propertySpec_ = new java.util.ArrayList<cultural.Schema.PropertySpec>();
        }
        propertySpec_.add(value);
        return this;
      }
      /**
       * Entities are exposed only as the live list returned here, which is the shared immutable
       * empty list until parsing fills it.
       */
      private java.util.List<cultural.Entity> entity_ = java.util.Collections.emptyList();
      public java.util.List<cultural.Entity> getEntityList() { return entity_; }
      private java.util.List<cultural.mobile.Resource> resource_ = java.util.Collections.emptyList();
      public java.util.List<cultural.mobile.Resource> getResourceList() { return resource_; }
      public int getResourceCount() { return resource_.size(); }
      public cultural.mobile.Resource getResource(int index) { return resource_.get(index); }
      /**
       * Same in-place rule as setAsset: the index must already exist in the list.
       */
      public ExhibitWithResource setResource(int index, cultural.mobile.Resource value) { resource_.set(index, value); return this; }
      public ExhibitWithResource addResource(cultural.mobile.Resource value) {
        if (resource_.isEmpty()) {
          resource_ = new java.util.ArrayList<cultural.mobile.Resource>();
        }
        resource_.add(value);
        return this;
      }
      /**
       * Reassigns the shared empty list, leaving resource lists handed out earlier unchanged and
       * making getResourceCount return 0.
       */
      public ExhibitWithResource clearResource() { resource_ = java.util.Collections.emptyList(); return this; }
      public static ExhibitWithResource parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (ExhibitWithResource) new ExhibitWithResource().mergeFrom(data);
      }
    }

    /**
     * Asks for partner data, optionally sending a partnerDataHash. hasPartnerDataHash separates
     * "no hash sent" from an empty hash.
     */
    public static final class GetDynamicPartnerDataRequest extends MessageMicro {
      public static final int PARTNER_DATA_HASH_FIELD_NUMBER = 1;
      private boolean hasPartnerDataHash;
      private String partnerDataHash_ = "";
      public String getPartnerDataHash() { return partnerDataHash_; }
      public boolean hasPartnerDataHash() { return hasPartnerDataHash; }
      public GetDynamicPartnerDataRequest setPartnerDataHash(String value) { hasPartnerDataHash = true; partnerDataHash_ = value; return this; }
      public static GetDynamicPartnerDataRequest parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetDynamicPartnerDataRequest) new GetDynamicPartnerDataRequest().mergeFrom(data);
      }
    }

    /**
     * Response with an int response code and the partner data. The code values are not defined in
     * this class; partnerData is null unless hasPartnerData is true.
     */
    public static final class GetDynamicPartnerDataResponse extends MessageMicro {
      public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
      public static final int PARTNER_DATA_FIELD_NUMBER = 2;
      private boolean hasResponseCode;
      private int responseCode_ = 0;
      public int getResponseCode() { return responseCode_; }
      public GetDynamicPartnerDataResponse setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
      private boolean hasPartnerData;
      private cultural.mobile.DynamicPartnerData partnerData_ = null;
      public cultural.mobile.DynamicPartnerData getPartnerData() { return partnerData_; }
      public boolean hasPartnerData() { return hasPartnerData; }
      public GetDynamicPartnerDataResponse setPartnerData(cultural.mobile.DynamicPartnerData value) { hasPartnerData = true; partnerData_ = value; return this; }
      public static GetDynamicPartnerDataResponse parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetDynamicPartnerDataResponse) new GetDynamicPartnerDataResponse().mergeFrom(data);
      }
    }

    /**
     * Request for a list of exhibits: repeated int search options, a query string, a byte-string
     * token and an int length. RequestBody uses this same type for both its GET_EXHIBIT_LIST and
     * GET_MY_EXHIBIT_LIST slots.
     */
    public static final class GetExhibitListRequest extends MessageMicro {
      public static final int SEARCH_OPTION_FIELD_NUMBER = 1;
      public static final int QUERY_FIELD_NUMBER = 2;
      public static final int TOKEN_FIELD_NUMBER = 3;
      public static final int LENGTH_FIELD_NUMBER = 4;
      /**
       * Search options are boxed Integers. addSearchOption autoboxes each int and appends it, so
       * duplicates are kept as separate entries.
       */
      private java.util.List<Integer> searchOption_ = java.util.Collections.emptyList();
      public java.util.List<Integer> getSearchOptionList() { return searchOption_; }
      public GetExhibitListRequest addSearchOption(int value) {
        if (searchOption_.isEmpty()) {
          searchOption_ = new java.util.ArrayList<Integer>();
        }
        searchOption_.add(value);
        return this;
      }
      private boolean hasQuery;
      private String query_ = "";
      public String getQuery() { return query_; }
      public GetExhibitListRequest setQuery(String value) { hasQuery = true; query_ = value; return this; }
      private boolean hasToken;
      /**
       * The token starts as ByteStringMicro.EMPTY, not null. hasToken tells an explicitly empty
       * token apart from none.
       */
      private ByteStringMicro token_ = ByteStringMicro.EMPTY;
      public ByteStringMicro getToken() { return token_; }
      public boolean hasToken() { return hasToken; }
      public GetExhibitListRequest setToken(ByteStringMicro value) { hasToken = true; token_ = value; return this; }
      private boolean hasLength;
      /**
       * length reads 0 when unset, so hasLength is needed before treating 0 as a requested length.
       */
      private int length_ = 0;
      public int getLength() { return length_; }
      public boolean hasLength() { return hasLength; }
      public GetExhibitListRequest setLength(int value) { hasLength = true; length_ = value; return this; }
      public static GetExhibitListRequest parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetExhibitListRequest) new GetExhibitListRequest().mergeFrom(data);
      }
    }

    /**
     * List response: int response code, ExhibitWithResource items, previous and next byte-string
     * tokens, a place name and a total match count. Both exhibit-list slots of ResponseBody use
     * this type.
     */
    public static final class GetExhibitListResponse extends MessageMicro {
      public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
      public static final int EXHIBIT_WITH_RESOURCES_FIELD_NUMBER = 2;
      public static final int PREV_TOKEN_FIELD_NUMBER = 3;
      public static final int NEXT_TOKEN_FIELD_NUMBER = 4;
      public static final int PLACE_NAME_FIELD_NUMBER = 5;
      public static final int TOTAL_MATCHES_FIELD_NUMBER = 6;
      private boolean hasResponseCode;
      private int responseCode_ = 0;
      public int getResponseCode() { return responseCode_; }
      public GetExhibitListResponse setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
      private java.util.List<cultural.mobile.ExhibitWithResource> exhibitWithResources_ = java.util.Collections.emptyList();
      public java.util.List<cultural.mobile.ExhibitWithResource> getExhibitWithResourcesList() { return exhibitWithResources_; }
      public int getExhibitWithResourcesCount() { return exhibitWithResources_.size(); }
      public cultural.mobile.ExhibitWithResource getExhibitWithResources(int index) { return exhibitWithResources_.get(index); }
      /**
       * Replaces an existing list entry. It requires index < getExhibitWithResourcesCount(), and
       * on the untouched empty list it throws UnsupportedOperationException.
       */
      public GetExhibitListResponse setExhibitWithResources(int index, cultural.mobile.ExhibitWithResource value) { exhibitWithResources_.set(index, value); return this; }
      public GetExhibitListResponse addExhibitWithResources(cultural.mobile.ExhibitWithResource value) {
        if (exhibitWithResources_.isEmpty()) {
          exhibitWithResources_ = new java.util.ArrayList<cultural.mobile.ExhibitWithResource>();
        }
        exhibitWithResources_.add(value);
        return this;
      }
      private boolean hasPrevToken;
      /**
       * prevToken and nextToken have the same ByteStringMicro type as GetExhibitListRequest.token,
       * so a value read here can be set on a request without conversion. Both default to EMPTY,
       * and their has flags show whether they were sent.
       */
      private ByteStringMicro prevToken_ = ByteStringMicro.EMPTY;
      public ByteStringMicro getPrevToken() { return prevToken_; }
      public boolean hasPrevToken() { return hasPrevToken; }
      public GetExhibitListResponse setPrevToken(ByteStringMicro value) { hasPrevToken = true; prevToken_ = value; return this; }
      private boolean hasNextToken;
      private ByteStringMicro nextToken_ = ByteStringMicro.EMPTY;
      public ByteStringMicro getNextToken() { return nextToken_; }
      public boolean hasNextToken() { return hasNextToken; }
      public GetExhibitListResponse setNextToken(ByteStringMicro value) { hasNextToken = true; nextToken_ = value; return this; }
      private boolean hasPlaceName;
      private String placeName_ = "";
      public String getPlaceName() { return placeName_; }
      public boolean hasPlaceName() { return hasPlaceName; }
      private boolean hasTotalMatches;
      /**
       * totalMatches is an int separate from the number of items in exhibitWithResources, so the
       * two can differ.
       */
      private int totalMatches_ = 0;
      public int getTotalMatches() { return totalMatches_; }
      public boolean hasTotalMatches() { return hasTotalMatches; }
      public GetExhibitListResponse setTotalMatches(int value) { hasTotalMatches = true; totalMatches_ = value; return this; }
      public static GetExhibitListResponse parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetExhibitListResponse) new GetExhibitListResponse().mergeFrom(data);
      }
    }

    /**
     * Names one exhibit by string ID. RequestBody uses this type for both GET_EXHIBIT and
     * GET_MY_EXHIBIT.
     */
    public static final class GetExhibitRequest extends MessageMicro {
      public static final int EXHIBIT_ID_FIELD_NUMBER = 1;
      private boolean hasExhibitId;
      private String exhibitId_ = "";
      public String getExhibitId() { return exhibitId_; }
      public boolean hasExhibitId() { return hasExhibitId; }
      public GetExhibitRequest setExhibitId(String value) { hasExhibitId = true; exhibitId_ = value; return this; }
      public static GetExhibitRequest parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetExhibitRequest) new GetExhibitRequest().mergeFrom(data);
      }
    }

    /**
     * Returns a single ExhibitWithResource, unlike the list response. getExhibitWithResources is
     * null unless hasExhibitWithResources is true.
     */
    public static final class GetExhibitResponse extends MessageMicro {
      public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
      public static final int EXHIBIT_WITH_RESOURCES_FIELD_NUMBER = 2;
      private boolean hasResponseCode;
      private int responseCode_ = 0;
      public int getResponseCode() { return responseCode_; }
      public GetExhibitResponse setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
      private boolean hasExhibitWithResources;
      private cultural.mobile.ExhibitWithResource exhibitWithResources_ = null;
      public cultural.mobile.ExhibitWithResource getExhibitWithResources() { return exhibitWithResources_; }
      public boolean hasExhibitWithResources() { return hasExhibitWithResources; }
      public GetExhibitResponse setExhibitWithResources(cultural.mobile.ExhibitWithResource value) { hasExhibitWithResources = true; exhibitWithResources_ = value; return this; }
      public static GetExhibitResponse parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetExhibitResponse) new GetExhibitResponse().mergeFrom(data);
      }
    }

    /**
     * Sends a list of ClientExhibitStatus items. Only add and list access exist here, so entries
     * keep call order.
     */
    public static final class GetExhibitStatusRequest extends MessageMicro {
      public static final int CLIENT_EXHIBIT_STATUS_FIELD_NUMBER = 1;
      private java.util.List<cultural.mobile.GetExhibitStatusRequest.ClientExhibitStatus> clientExhibitStatus_ = java.util.Collections.emptyList();
      public java.util.List<cultural.mobile.GetExhibitStatusRequest.ClientExhibitStatus> getClientExhibitStatusList() { return clientExhibitStatus_; }
      public GetExhibitStatusRequest addClientExhibitStatus(cultural.mobile.GetExhibitStatusRequest.ClientExhibitStatus value) {
        if (clientExhibitStatus_.isEmpty()) {
          clientExhibitStatus_ = new java.util.ArrayList<cultural.mobile.GetExhibitStatusRequest.ClientExhibitStatus>();
        }
        clientExhibitStatus_.add(value);
        return this;
      }
      public static GetExhibitStatusRequest parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetExhibitStatusRequest) new GetExhibitStatusRequest().mergeFrom(data);
      }
      /**
       * An exhibit ID paired with a hash string, each with its own presence flag.
       */
      public static final class ClientExhibitStatus extends MessageMicro {
        public static final int EXHIBIT_ID_FIELD_NUMBER = 1;
        public static final int EXHIBIT_HASH_FIELD_NUMBER = 2;
        private boolean hasExhibitId;
        private String exhibitId_ = "";
        public String getExhibitId() { return exhibitId_; }
        public boolean hasExhibitId() { return hasExhibitId; }
        public ClientExhibitStatus setExhibitId(String value) { hasExhibitId = true; exhibitId_ = value; return this; }
        private boolean hasExhibitHash;
        private String exhibitHash_ = "";
        public String getExhibitHash() { return exhibitHash_; }
        public boolean hasExhibitHash() { return hasExhibitHash; }
        public ClientExhibitStatus setExhibitHash(String value) { hasExhibitHash = true; exhibitHash_ = value; return this; }
        public static ClientExhibitStatus parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (ClientExhibitStatus) new ClientExhibitStatus().mergeFrom(data);
        }
      }

    }

    /**
     * Response carrying an int code and a list of ServerExhibitStatus items. Each item repeats an
     * ID and a hash and adds an int status.
     */
    public static final class GetExhibitStatusResponse extends MessageMicro {
      public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
      public static final int SERVER_EXHIBIT_STATUS_FIELD_NUMBER = 2;
      private boolean hasResponseCode;
      private int responseCode_ = 0;
      public int getResponseCode() { return responseCode_; }
      public GetExhibitStatusResponse setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
      private java.util.List<cultural.mobile.GetExhibitStatusResponse.ServerExhibitStatus> serverExhibitStatus_ = java.util.Collections.emptyList();
      public java.util.List<cultural.mobile.GetExhibitStatusResponse.ServerExhibitStatus> getServerExhibitStatusList() { return serverExhibitStatus_; }
      public int getServerExhibitStatusCount() { return serverExhibitStatus_.size(); }
      public GetExhibitStatusResponse addServerExhibitStatus(cultural.mobile.GetExhibitStatusResponse.ServerExhibitStatus value) {
        if (serverExhibitStatus_.isEmpty()) {
          serverExhibitStatus_ = new java.util.ArrayList<cultural.mobile.GetExhibitStatusResponse.ServerExhibitStatus>();
        }
        serverExhibitStatus_.add(value);
        return this;
      }
      public static GetExhibitStatusResponse parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetExhibitStatusResponse) new GetExhibitStatusResponse().mergeFrom(data);
      }
      /**
       * Extends the client pair with an int exhibitStatus, whose values are not defined in this
       * class and which defaults to 0.
       */
      public static final class ServerExhibitStatus extends MessageMicro {
        public static final int EXHIBIT_ID_FIELD_NUMBER = 1;
        public static final int EXHIBIT_HASH_FIELD_NUMBER = 2;
        public static final int EXHIBIT_STATUS_FIELD_NUMBER = 3;
        private boolean hasExhibitId;
        private String exhibitId_ = "";
        public String getExhibitId() { return exhibitId_; }
        public boolean hasExhibitId() { return hasExhibitId; }
        public ServerExhibitStatus setExhibitId(String value) { hasExhibitId = true; exhibitId_ = value; return this; }
        private boolean hasExhibitHash;
        private String exhibitHash_ = "";
        public String getExhibitHash() { return exhibitHash_; }
        public boolean hasExhibitHash() { return hasExhibitHash; }
        public ServerExhibitStatus setExhibitHash(String value) { hasExhibitHash = true; exhibitHash_ = value; return this; }
        private boolean hasExhibitStatus;
        private int exhibitStatus_ = 0;
        public int getExhibitStatus() { return exhibitStatus_; }
        public ServerExhibitStatus setExhibitStatus(int value) { hasExhibitStatus = true; exhibitStatus_ = value; return this; }
        public static ServerExhibitStatus parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (ServerExhibitStatus) new ServerExhibitStatus().mergeFrom(data);
        }
      }

    }

    /**
     * Declares no fields. Setting it on a RequestBody makes the slot present without adding any
     * data of its own.
     */
    public static final class GetExhibitsToPrecacheRequest extends MessageMicro {
    }

    /**
     * Response with an int code and a list of ExhibitToPrecache items, each an exhibit ID and
     * hash.
     */
    public static final class GetExhibitsToPrecacheResponse extends MessageMicro {
      public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
      public static final int EXHIBIT_TO_PRECACHE_FIELD_NUMBER = 2;
      private boolean hasResponseCode;
      private int responseCode_ = 0;
      public int getResponseCode() { return responseCode_; }
      public GetExhibitsToPrecacheResponse setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
      private java.util.List<cultural.mobile.GetExhibitsToPrecacheResponse.ExhibitToPrecache> exhibitToPrecache_ = java.util.Collections.emptyList();
      public java.util.List<cultural.mobile.GetExhibitsToPrecacheResponse.ExhibitToPrecache> getExhibitToPrecacheList() { return exhibitToPrecache_; }
      public GetExhibitsToPrecacheResponse addExhibitToPrecache(cultural.mobile.GetExhibitsToPrecacheResponse.ExhibitToPrecache value) {
        if (exhibitToPrecache_.isEmpty()) {
          exhibitToPrecache_ = new java.util.ArrayList<cultural.mobile.GetExhibitsToPrecacheResponse.ExhibitToPrecache>();
        }
        exhibitToPrecache_.add(value);
        return this;
      }
      public static GetExhibitsToPrecacheResponse parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetExhibitsToPrecacheResponse) new GetExhibitsToPrecacheResponse().mergeFrom(data);
      }
      /**
       * The same ID and hash pairing as ClientExhibitStatus, as a separate class nested under the
       * precache response.
       */
      public static final class ExhibitToPrecache extends MessageMicro {
        public static final int EXHIBIT_ID_FIELD_NUMBER = 1;
        public static final int EXHIBIT_HASH_FIELD_NUMBER = 2;
        private boolean hasExhibitId;
        private String exhibitId_ = "";
        public String getExhibitId() { return exhibitId_; }
        public boolean hasExhibitId() { return hasExhibitId; }
        public ExhibitToPrecache setExhibitId(String value) { hasExhibitId = true; exhibitId_ = value; return this; }
        private boolean hasExhibitHash;
        private String exhibitHash_ = "";
        public String getExhibitHash() { return exhibitHash_; }
        public boolean hasExhibitHash() { return hasExhibitHash; }
        public ExhibitToPrecache setExhibitHash(String value) { hasExhibitHash = true; exhibitHash_ = value; return this; }
        public static ExhibitToPrecache parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (ExhibitToPrecache) new ExhibitToPrecache().mergeFrom(data);
        }
      }

    }

    /**
     * Declares no fields. Only its presence in the RequestBody slot is carried.
     */
    public static final class GetMicroscopeParametersRequest extends MessageMicro {
    }

    /**
     * Response with an int code and a protectedParameters byte string, which defaults to
     * ByteStringMicro.EMPTY. MicroscopeParameters is nested here as a separate message type.
     */
    public static final class GetMicroscopeParametersResponse extends MessageMicro {
      public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
      public static final int PROTECTED_PARAMETERS_FIELD_NUMBER = 2;
      private boolean hasResponseCode;
      private int responseCode_ = 0;
      public int getResponseCode() { return responseCode_; }
      public GetMicroscopeParametersResponse setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
      private boolean hasProtectedParameters;
      private ByteStringMicro protectedParameters_ = ByteStringMicro.EMPTY;
      public ByteStringMicro getProtectedParameters() { return protectedParameters_; }
      public boolean hasProtectedParameters() { return hasProtectedParameters; }
      public GetMicroscopeParametersResponse setProtectedParameters(ByteStringMicro value) { hasProtectedParameters = true; protectedParameters_ = value; return this; }
      public static GetMicroscopeParametersResponse parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetMicroscopeParametersResponse) new GetMicroscopeParametersResponse().mergeFrom(data);
      }
      /**
       * Holds an int version, key and IV byte strings each with an int offset, and a token IV byte
       * string. The class only stores these values; it performs no cryptographic work. Byte fields
       * default to EMPTY and ints to 0.
       */
      public static final class MicroscopeParameters extends MessageMicro {
        public static final int VERSION_FIELD_NUMBER = 1;
        public static final int ENCRYPTION_KEY_FIELD_NUMBER = 2;
        public static final int ENCRYPTION_KEY_OFFSET_FIELD_NUMBER = 3;
        public static final int ENCRYPTION_IV_FIELD_NUMBER = 4;
        public static final int ENCRYPTION_IV_OFFSET_FIELD_NUMBER = 5;
        public static final int TOKEN_IV_FIELD_NUMBER = 6;
        private boolean hasVersion;
        private int version_ = 0;
        public int getVersion() { return version_; }
        public MicroscopeParameters setVersion(int value) { hasVersion = true; version_ = value; return this; }
        private boolean hasEncryptionKey;
        private ByteStringMicro encryptionKey_ = ByteStringMicro.EMPTY;
        public ByteStringMicro getEncryptionKey() { return encryptionKey_; }
        public MicroscopeParameters setEncryptionKey(ByteStringMicro value) { hasEncryptionKey = true; encryptionKey_ = value; return this; }
        private boolean hasEncryptionKeyOffset;
        private int encryptionKeyOffset_ = 0;
        public int getEncryptionKeyOffset() { return encryptionKeyOffset_; }
        public MicroscopeParameters setEncryptionKeyOffset(int value) { hasEncryptionKeyOffset = true; encryptionKeyOffset_ = value; return this; }
        private boolean hasEncryptionIv;
        private ByteStringMicro encryptionIv_ = ByteStringMicro.EMPTY;
        public ByteStringMicro getEncryptionIv() { return encryptionIv_; }
        public MicroscopeParameters setEncryptionIv(ByteStringMicro value) { hasEncryptionIv = true; encryptionIv_ = value; return this; }
        private boolean hasEncryptionIvOffset;
        private int encryptionIvOffset_ = 0;
        public int getEncryptionIvOffset() { return encryptionIvOffset_; }
        public MicroscopeParameters setEncryptionIvOffset(int value) { hasEncryptionIvOffset = true; encryptionIvOffset_ = value; return this; }
        private boolean hasTokenIv;
        private ByteStringMicro tokenIv_ = ByteStringMicro.EMPTY;
        public ByteStringMicro getTokenIv() { return tokenIv_; }
        public MicroscopeParameters setTokenIv(ByteStringMicro value) { hasTokenIv = true; tokenIv_ = value; return this; }
        public static MicroscopeParameters parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (MicroscopeParameters) new MicroscopeParameters().mergeFrom(data);
        }
      }

    }

    /**
     * Requests a token for one asset, identified by its string assetId.
     */
    public static final class GetMicroscopeTokenRequest extends MessageMicro {
      public static final int ASSET_ID_FIELD_NUMBER = 1;
      private boolean hasAssetId;
      private String assetId_ = "";
      public String getAssetId() { return assetId_; }
      public boolean hasAssetId() { return hasAssetId; }
      public GetMicroscopeTokenRequest setAssetId(String value) { hasAssetId = true; assetId_ = value; return this; }
      public static GetMicroscopeTokenRequest parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetMicroscopeTokenRequest) new GetMicroscopeTokenRequest().mergeFrom(data);
      }
    }

    /**
     * Response with an int code, a string token, a protected token as bytes, and an int
     * parametersVersion. MicroscopeParameters.version is also an int, so the two can be compared
     * directly.
     */
    public static final class GetMicroscopeTokenResponse extends MessageMicro {
      public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
      public static final int TOKEN_FIELD_NUMBER = 2;
      public static final int PROTECTED_TOKEN_FIELD_NUMBER = 3;
      public static final int PARAMETERS_VERSION_FIELD_NUMBER = 4;
      private boolean hasResponseCode;
      private int responseCode_ = 0;
      public int getResponseCode() { return responseCode_; }
      public GetMicroscopeTokenResponse setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
      private boolean hasToken;
      private String token_ = "";
      public String getToken() { return token_; }
      public boolean hasToken() { return hasToken; }
      public GetMicroscopeTokenResponse setToken(String value) { hasToken = true; token_ = value; return this; }
      private boolean hasProtectedToken;
      private ByteStringMicro protectedToken_ = ByteStringMicro.EMPTY;
      public ByteStringMicro getProtectedToken() { return protectedToken_; }
      public boolean hasProtectedToken() { return hasProtectedToken; }
      private boolean hasParametersVersion;
      private int parametersVersion_ = 0;
      public int getParametersVersion() { return parametersVersion_; }
      public static GetMicroscopeTokenResponse parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetMicroscopeTokenResponse) new GetMicroscopeTokenResponse().mergeFrom(data);
      }
    }

    /**
     * Resource request for one exhibit, identified by ID and hash, plus up to seven optional
     * sub-requests: image, audio, street view, static street view, microscope image, image pyramid
     * and tile. Each setter sets only its own flag, so several sub-requests can be present in one
     * message.
     */
    public static final class GetResourceRequest extends MessageMicro {
      public static final int EXHIBIT_ID_FIELD_NUMBER = 1;
      public static final int EXHIBIT_HASH_FIELD_NUMBER = 2;
      public static final int IMAGE_FIELD_NUMBER = 3;
      public static final int AUDIO_FIELD_NUMBER = 4;
      public static final int STREET_VIEW_FIELD_NUMBER = 5;
      public static final int STATIC_STREET_VIEW_FIELD_NUMBER = 6;
      public static final int MICROSCOPE_IMAGE_FIELD_NUMBER = 7;
      public static final int MICROSCOPE_IMAGE_PYRAMID_FIELD_NUMBER = 8;
      public static final int MICROSCOPE_TILE_FIELD_NUMBER = 9;
      private boolean hasExhibitId;
      private String exhibitId_ = "";
      public String getExhibitId() { return exhibitId_; }
      public boolean hasExhibitId() { return hasExhibitId; }
      public GetResourceRequest setExhibitId(String value) { hasExhibitId = true; exhibitId_ = value; return this; }
      private boolean hasExhibitHash;
      private String exhibitHash_ = "";
      public String getExhibitHash() { return exhibitHash_; }
      public boolean hasExhibitHash() { return hasExhibitHash; }
      public GetResourceRequest setExhibitHash(String value) { hasExhibitHash = true; exhibitHash_ = value; return this; }
      private boolean hasImage;
      private cultural.mobile.GetResourceRequest.Image image_ = null;
      public cultural.mobile.GetResourceRequest.Image getImage() { return image_; }
      public boolean hasImage() { return hasImage; }
      public GetResourceRequest setImage(cultural.mobile.GetResourceRequest.Image value) { hasImage = true; image_ = value; return this; }
      private boolean hasAudio;
      private cultural.mobile.GetResourceRequest.Audio audio_ = null;
      public cultural.mobile.GetResourceRequest.Audio getAudio() { return audio_; }
      public boolean hasAudio() { return hasAudio; }
      public GetResourceRequest setAudio(cultural.mobile.GetResourceRequest.Audio value) { hasAudio = true; audio_ = value; return this; }
      private boolean hasStreetView;
      private cultural.mobile.GetResourceRequest.StreetView streetView_ = null;
      public cultural.mobile.GetResourceRequest.StreetView getStreetView() { return streetView_; }
      public boolean hasStreetView() { return hasStreetView; }
      public GetResourceRequest setStreetView(cultural.mobile.GetResourceRequest.StreetView value) { hasStreetView = true; streetView_ = value; return this; }
      private boolean hasStaticStreetView;
      /**
       * Static street view reuses the request's StreetView message type but keeps its own field
       * number 6 and flag. One StreetView instance could be set in both slots, and they would be
       * encoded separately.
       */
      private cultural.mobile.GetResourceRequest.StreetView staticStreetView_ = null;
      public cultural.mobile.GetResourceRequest.StreetView getStaticStreetView() { return staticStreetView_; }
      public boolean hasStaticStreetView() { return hasStaticStreetView; }
      public GetResourceRequest setStaticStreetView(cultural.mobile.GetResourceRequest.StreetView value) { hasStaticStreetView = true; staticStreetView_ = value; return this; }
      private boolean hasMicroscopeImage;
      private cultural.mobile.GetResourceRequest.MicroscopeImage microscopeImage_ = null;
      public cultural.mobile.GetResourceRequest.MicroscopeImage getMicroscopeImage() { return microscopeImage_; }
      public boolean hasMicroscopeImage() { return hasMicroscopeImage; }
      public GetResourceRequest setMicroscopeImage(cultural.mobile.GetResourceRequest.MicroscopeImage value) { hasMicroscopeImage = true; microscopeImage_ = value; return this; }
      private boolean hasMicroscopeImagePyramid;
      private cultural.mobile.GetResourceRequest.MicroscopeImagePyramid microscopeImagePyramid_ = null;
      public cultural.mobile.GetResourceRequest.MicroscopeImagePyramid getMicroscopeImagePyramid() { return microscopeImagePyramid_; }
      public boolean hasMicroscopeImagePyramid() { return hasMicroscopeImagePyramid; }
      public GetResourceRequest setMicroscopeImagePyramid(cultural.mobile.GetResourceRequest.MicroscopeImagePyramid value) { hasMicroscopeImagePyramid = true; microscopeImagePyramid_ = value; return this; }
      private boolean hasMicroscopeTile;
      private cultural.mobile.GetResourceRequest.MicroscopeTile microscopeTile_ = null;
      public cultural.mobile.GetResourceRequest.MicroscopeTile getMicroscopeTile() { return microscopeTile_; }
      public boolean hasMicroscopeTile() { return hasMicroscopeTile; }
      public GetResourceRequest setMicroscopeTile(cultural.mobile.GetResourceRequest.MicroscopeTile value) { hasMicroscopeTile = true; microscopeTile_ = value; return this; }
      public static GetResourceRequest parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetResourceRequest) new GetResourceRequest().mergeFrom(data);
      }
      /**
       * Asks for an image by string asset ID.
       */
      public static final class Image extends MessageMicro {
        public static final int ASSET_ID_FIELD_NUMBER = 1;
        private boolean hasAssetId;
        private String assetId_ = "";
        public String getAssetId() { return assetId_; }
        public boolean hasAssetId() { return hasAssetId; }
        public Image setAssetId(String value) { hasAssetId = true; assetId_ = value; return this; }
        public static Image parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (Image) new Image().mergeFrom(data);
        }
      }

      /**
       * Asks for audio by string ID.
       */
      public static final class Audio extends MessageMicro {
        public static final int ID_FIELD_NUMBER = 1;
        private boolean hasId;
        private String id_ = "";
        public String getId() { return id_; }
        public boolean hasId() { return hasId; }
        public Audio setId(String value) { hasId = true; id_ = value; return this; }
        public static Audio parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (Audio) new Audio().mergeFrom(data);
        }
      }

      /**
       * Street view sub-request: the location, a boolean asking for imagery, and a long known
       * offline version.
       */
      public static final class StreetView extends MessageMicro {
        public static final int STREET_VIEW_LOCATION_FIELD_NUMBER = 1;
        public static final int GET_IMAGERY_FIELD_NUMBER = 2;
        public static final int KNOWN_OFFLINE_VERSION_FIELD_NUMBER = 3;
        private boolean hasStreetViewLocation;
        private cultural.StreetViewLocation streetViewLocation_ = null;
        public cultural.StreetViewLocation getStreetViewLocation() { return streetViewLocation_; }
        public StreetView setStreetViewLocation(cultural.StreetViewLocation value) { hasStreetViewLocation = true; streetViewLocation_ = value; return this; }
        private boolean hasGetImagery;
        private boolean getImagery_ = false;
        public boolean getGetImagery() { return getImagery_; }
        public boolean hasGetImagery() { return hasGetImagery; }
        public StreetView setGetImagery(boolean value) { hasGetImagery = true; getImagery_ = value; return this; }
        private boolean hasKnownOfflineVersion;
        /**
         * The known offline version is a long, the same type as offlineVersion in
         * Resource.StreetView and Resource.StaticStreetView, so a value from a response can be
         * sent back here as is.
         */
        private long knownOfflineVersion_ = 0L;
        public long getKnownOfflineVersion() { return knownOfflineVersion_; }
        public boolean hasKnownOfflineVersion() { return hasKnownOfflineVersion; }
        public StreetView setKnownOfflineVersion(long value) { hasKnownOfflineVersion = true; knownOfflineVersion_ = value; return this; }
        public static StreetView parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (StreetView) new StreetView().mergeFrom(data);
        }
      }

      /**
       * Microscope image sub-request: an asset ID plus a MicroscopeZoom describing the requested
       * region.
       */
      public static final class MicroscopeImage extends MessageMicro {
        public static final int ASSET_ID_FIELD_NUMBER = 1;
        public static final int MICROSCOPE_ZOOM_FIELD_NUMBER = 2;
        private boolean hasAssetId;
        private String assetId_ = "";
        public String getAssetId() { return assetId_; }
        public boolean hasAssetId() { return hasAssetId; }
        public MicroscopeImage setAssetId(String value) { hasAssetId = true; assetId_ = value; return this; }
        private boolean hasMicroscopeZoom;
        private cultural.MicroscopeZoom microscopeZoom_ = null;
        public cultural.MicroscopeZoom getMicroscopeZoom() { return microscopeZoom_; }
        public boolean hasMicroscopeZoom() { return hasMicroscopeZoom; }
        public MicroscopeImage setMicroscopeZoom(cultural.MicroscopeZoom value) { hasMicroscopeZoom = true; microscopeZoom_ = value; return this; }
        public static MicroscopeImage parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (MicroscopeImage) new MicroscopeImage().mergeFrom(data);
        }
      }

      /**
       * Asks for an image pyramid by URL string. imageUrl defaults to "".
       */
      public static final class MicroscopeImagePyramid extends MessageMicro {
        public static final int IMAGE_URL_FIELD_NUMBER = 1;
        private boolean hasImageUrl;
        private String imageUrl_ = "";
        public String getImageUrl() { return imageUrl_; }
        public MicroscopeImagePyramid setImageUrl(String value) { hasImageUrl = true; imageUrl_ = value; return this; }
        public static MicroscopeImagePyramid parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (MicroscopeImagePyramid) new MicroscopeImagePyramid().mergeFrom(data);
        }
      }

      /**
       * Asks for one tile by image URL, token string and int x, y, z coordinates. All three
       * coordinates default to 0 and have no presence query here, so tile (0, 0, 0) and an unset
       * tile read the same.
       */
      public static final class MicroscopeTile extends MessageMicro {
        public static final int IMAGE_URL_FIELD_NUMBER = 1;
        public static final int TOKEN_FIELD_NUMBER = 2;
        public static final int X_FIELD_NUMBER = 3;
        public static final int Y_FIELD_NUMBER = 4;
        public static final int Z_FIELD_NUMBER = 5;
        private boolean hasImageUrl;
        private String imageUrl_ = "";
        public String getImageUrl() { return imageUrl_; }
        public MicroscopeTile setImageUrl(String value) { hasImageUrl = true; imageUrl_ = value; return this; }
        private boolean hasToken;
        private String token_ = "";
        public String getToken() { return token_; }
        public boolean hasToken() { return hasToken; }
        public MicroscopeTile setToken(String value) { hasToken = true; token_ = value; return this; }
        private boolean hasX;
        private int x_ = 0;
        public int getX() { return x_; }
        public MicroscopeTile setX(int value) { hasX = true; x_ = value; return this; }
        private boolean hasY;
        private int y_ = 0;
        public int getY() { return y_; }
        public MicroscopeTile setY(int value) { hasY = true; y_ = value; return this; }
        private boolean hasZ;
        private int z_ = 0;
        public int getZ() { return z_; }
        public MicroscopeTile setZ(int value) { hasZ = true; z_ = value; return this; }
        public static MicroscopeTile parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (MicroscopeTile) new MicroscopeTile().mergeFrom(data);
        }
      }

    }

    /**
     * Wraps one Resource. The per-kind result codes live inside the Resource sub-messages rather
     * than here.
     */
    public static final class GetResourceResponse extends MessageMicro {
      public static final int RESOURCE_FIELD_NUMBER = 1;
      private boolean hasResource;
      private cultural.mobile.Resource resource_ = null;
      public cultural.mobile.Resource getResource() { return resource_; }
      public boolean hasResource() { return hasResource; }
      public GetResourceResponse setResource(cultural.mobile.Resource value) { hasResource = true; resource_ = value; return this; }
      /**
       * Restores the unset state, so hasResource is false and getResource returns null.
       */
      public GetResourceResponse clearResource() { hasResource = false; resource_ = null; return this; }
      public static GetResourceResponse parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetResourceResponse) new GetResourceResponse().mergeFrom(data);
      }
    }

    /**
     * Declares no fields; presence in the body slot is all it carries.
     */
    public static final class GetUserInformationRequest extends MessageMicro {
    }

    /**
     * Response with an int code and a boolean myExhibitsEnabled, which reads false when absent.
     */
    public static final class GetUserInformationResponse extends MessageMicro {
      public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
      public static final int MY_EXHIBITS_ENABLED_FIELD_NUMBER = 2;
      private boolean hasResponseCode;
      private int responseCode_ = 0;
      public int getResponseCode() { return responseCode_; }
      public GetUserInformationResponse setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
      private boolean hasMyExhibitsEnabled;
      private boolean myExhibitsEnabled_ = false;
      public boolean getMyExhibitsEnabled() { return myExhibitsEnabled_; }
      public GetUserInformationResponse setMyExhibitsEnabled(boolean value) { hasMyExhibitsEnabled = true; myExhibitsEnabled_ = value; return this; }
      public static GetUserInformationResponse parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (GetUserInformationResponse) new GetUserInformationResponse().mergeFrom(data);
      }
    }

    /**
     * Carries a list of MobileClientLog batches. setLog replaces an existing batch by index and
     * follows the same rule as the other indexed setters: the index must already exist.
     */
    public static final class LogRequest extends MessageMicro {
      public static final int LOG_FIELD_NUMBER = 1;
      private java.util.List<cultural.logs.MobileClientLog> log_ = java.util.Collections.emptyList();
      public java.util.List<cultural.logs.MobileClientLog> getLogList() { return log_; }
      public cultural.logs.MobileClientLog getLog(int index) { return log_.get(index); }
      public LogRequest setLog(int index, cultural.logs.MobileClientLog value) { log_.set(index, value); return this; }
      public LogRequest addLog(cultural.logs.MobileClientLog value) {
        if (log_.isEmpty()) {
          log_ = new java.util.ArrayList<cultural.logs.MobileClientLog>();
        }
        log_.add(value);
        return this;
      }
      public static LogRequest parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (LogRequest) new LogRequest().mergeFrom(data);
      }
    }

    /**
     * Declares no fields; the response slot only signals that a LogResponse is present.
     */
    public static final class LogResponse extends MessageMicro {
    }

    /**
     * Mobile extension of Asset holding one YoutubeInformation, null until set or parsed.
     */
    public static final class MobileAssetExtension extends MessageMicro {
      public static final int YOUTUBE_INFORMATION_FIELD_NUMBER = 1;
      private boolean hasYoutubeInformation;
      private cultural.mobile.YoutubeInformation youtubeInformation_ = null;
      public cultural.mobile.YoutubeInformation getYoutubeInformation() { return youtubeInformation_; }
      public boolean hasYoutubeInformation() { return hasYoutubeInformation; }
      public MobileAssetExtension setYoutubeInformation(cultural.mobile.YoutubeInformation value) { hasYoutubeInformation = true; youtubeInformation_ = value; return this; }
      public static MobileAssetExtension parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (MobileAssetExtension) new MobileAssetExtension().mergeFrom(data);
      }
    }

    /**
     * Top-level request envelope: field 1 is the RequestHeader and field 2 the RequestBody.
     * MobileResponse uses the same two numbers for its header and body.
     */
    public static final class MobileRequest extends MessageMicro {
      public static final int HEADER_FIELD_NUMBER = 1;
      public static final int BODY_FIELD_NUMBER = 2;
      private boolean hasHeader;
      private cultural.mobile.RequestHeader header_ = null;
      public cultural.mobile.RequestHeader getHeader() { return header_; }
      public boolean hasHeader() { return hasHeader; }
      public MobileRequest setHeader(cultural.mobile.RequestHeader value) { hasHeader = true; header_ = value; return this; }
      private boolean hasBody;
      private cultural.mobile.MobileRequest.RequestBody body_ = null;
      public cultural.mobile.MobileRequest.RequestBody getBody() { return body_; }
      public MobileRequest setBody(cultural.mobile.MobileRequest.RequestBody value) { hasBody = true; body_ = value; return this; }
      public static MobileRequest parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (MobileRequest) new MobileRequest().mergeFrom(data);
      }
      /**
       * Twelve optional slots, numbered 1 to 12, one per request kind. Each slot stores the
       * matching request message and its own flag, so the body can be inspected with the hasGetX
       * queries to find which requests are present.
       */
      public static final class RequestBody extends MessageMicro {
        public static final int GET_EXHIBIT_LIST_FIELD_NUMBER = 1;
        /**
         * The "my exhibit" slots reuse GetExhibitListRequest and GetExhibitRequest. The field
         * number, not the message type, separates them on the wire: the same GetExhibitRequest
         * encodes under tag (3 << 3) | 2 = 26 in GET_EXHIBIT and (4 << 3) | 2 = 34 in
         * GET_MY_EXHIBIT.
         */
        public static final int GET_MY_EXHIBIT_LIST_FIELD_NUMBER = 2;
        public static final int GET_EXHIBIT_FIELD_NUMBER = 3;
        public static final int GET_MY_EXHIBIT_FIELD_NUMBER = 4;
        public static final int GET_EXHIBIT_STATUS_FIELD_NUMBER = 5;
        public static final int GET_EXHIBITS_TO_PRECACHE_FIELD_NUMBER = 6;
        public static final int GET_RESOURCE_FIELD_NUMBER = 7;
        public static final int GET_DYNAMIC_PARTNER_DATA_FIELD_NUMBER = 8;
        public static final int GET_USER_INFORMATION_FIELD_NUMBER = 9;
        public static final int GET_MICROSCOPE_PARAMETERS_FIELD_NUMBER = 10;
        public static final int GET_MICROSCOPE_TOKEN_FIELD_NUMBER = 11;
        public static final int LOG_FIELD_NUMBER = 12;
        private boolean hasGetExhibitList;
        private cultural.mobile.GetExhibitListRequest getExhibitList_ = null;
        public cultural.mobile.GetExhibitListRequest getGetExhibitList() { return getExhibitList_; }
        public boolean hasGetExhibitList() { return hasGetExhibitList; }
        /**
         * Setting one slot leaves the others untouched. Building a body for a second request kind
         * on the same instance keeps the first one present as well.
         */
        public RequestBody setGetExhibitList(cultural.mobile.GetExhibitListRequest value) { hasGetExhibitList = true; getExhibitList_ = value; return this; }
        private boolean hasGetMyExhibitList;
        private cultural.mobile.GetExhibitListRequest getMyExhibitList_ = null;
        public cultural.mobile.GetExhibitListRequest getGetMyExhibitList() { return getMyExhibitList_; }
        public boolean hasGetMyExhibitList() { return hasGetMyExhibitList; }
        public RequestBody setGetMyExhibitList(cultural.mobile.GetExhibitListRequest value) { hasGetMyExhibitList = true; getMyExhibitList_ = value; return this; }
        private boolean hasGetExhibit;
        private cultural.mobile.GetExhibitRequest getExhibit_ = null;
        public cultural.mobile.GetExhibitRequest getGetExhibit() { return getExhibit_; }
        public boolean hasGetExhibit() { return hasGetExhibit; }
        public RequestBody setGetExhibit(cultural.mobile.GetExhibitRequest value) { hasGetExhibit = true; getExhibit_ = value; return this; }
        private boolean hasGetMyExhibit;
        private cultural.mobile.GetExhibitRequest getMyExhibit_ = null;
        public cultural.mobile.GetExhibitRequest getGetMyExhibit() { return getMyExhibit_; }
        public boolean hasGetMyExhibit() { return hasGetMyExhibit; }
        public RequestBody setGetMyExhibit(cultural.mobile.GetExhibitRequest value) { hasGetMyExhibit = true; getMyExhibit_ = value; return this; }
        private boolean hasGetExhibitStatus;
        private cultural.mobile.GetExhibitStatusRequest getExhibitStatus_ = null;
        public cultural.mobile.GetExhibitStatusRequest getGetExhibitStatus() { return getExhibitStatus_; }
        public boolean hasGetExhibitStatus() { return hasGetExhibitStatus; }
        public RequestBody setGetExhibitStatus(cultural.mobile.GetExhibitStatusRequest value) { hasGetExhibitStatus = true; getExhibitStatus_ = value; return this; }
        private boolean hasGetExhibitsToPrecache;
        private cultural.mobile.GetExhibitsToPrecacheRequest getExhibitsToPrecache_ = null;
        public cultural.mobile.GetExhibitsToPrecacheRequest getGetExhibitsToPrecache() { return getExhibitsToPrecache_; }
        public boolean hasGetExhibitsToPrecache() { return hasGetExhibitsToPrecache; }
        public RequestBody setGetExhibitsToPrecache(cultural.mobile.GetExhibitsToPrecacheRequest value) { hasGetExhibitsToPrecache = true; getExhibitsToPrecache_ = value; return this; }
        private boolean hasGetResource;
        private cultural.mobile.GetResourceRequest getResource_ = null;
        public cultural.mobile.GetResourceRequest getGetResource() { return getResource_; }
        public boolean hasGetResource() { return hasGetResource; }
        public RequestBody setGetResource(cultural.mobile.GetResourceRequest value) { hasGetResource = true; getResource_ = value; return this; }
        private boolean hasGetDynamicPartnerData;
        private cultural.mobile.GetDynamicPartnerDataRequest getDynamicPartnerData_ = null;
        public cultural.mobile.GetDynamicPartnerDataRequest getGetDynamicPartnerData() { return getDynamicPartnerData_; }
        public boolean hasGetDynamicPartnerData() { return hasGetDynamicPartnerData; }
        public RequestBody setGetDynamicPartnerData(cultural.mobile.GetDynamicPartnerDataRequest value) { hasGetDynamicPartnerData = true; getDynamicPartnerData_ = value; return this; }
        private boolean hasGetUserInformation;
        private cultural.mobile.GetUserInformationRequest getUserInformation_ = null;
        public cultural.mobile.GetUserInformationRequest getGetUserInformation() { return getUserInformation_; }
        public boolean hasGetUserInformation() { return hasGetUserInformation; }
        public RequestBody setGetUserInformation(cultural.mobile.GetUserInformationRequest value) { hasGetUserInformation = true; getUserInformation_ = value; return this; }
        private boolean hasGetMicroscopeParameters;
        private cultural.mobile.GetMicroscopeParametersRequest getMicroscopeParameters_ = null;
        public cultural.mobile.GetMicroscopeParametersRequest getGetMicroscopeParameters() { return getMicroscopeParameters_; }
        public boolean hasGetMicroscopeParameters() { return hasGetMicroscopeParameters; }
        public RequestBody setGetMicroscopeParameters(cultural.mobile.GetMicroscopeParametersRequest value) { hasGetMicroscopeParameters = true; getMicroscopeParameters_ = value; return this; }
        private boolean hasGetMicroscopeToken;
        private cultural.mobile.GetMicroscopeTokenRequest getMicroscopeToken_ = null;
        public cultural.mobile.GetMicroscopeTokenRequest getGetMicroscopeToken() { return getMicroscopeToken_; }
        public boolean hasGetMicroscopeToken() { return hasGetMicroscopeToken; }
        public RequestBody setGetMicroscopeToken(cultural.mobile.GetMicroscopeTokenRequest value) { hasGetMicroscopeToken = true; getMicroscopeToken_ = value; return this; }
        private boolean hasLog;
        private cultural.mobile.LogRequest log_ = null;
        public cultural.mobile.LogRequest getLog() { return log_; }
        public boolean hasLog() { return hasLog; }
        public RequestBody setLog(cultural.mobile.LogRequest value) { hasLog = true; log_ = value; return this; }
        /**
         * Parses a body on its own. Inside a MobileRequest the body is nested under field 2, so
         * bytes of a whole request should be handed to MobileRequest.parseFrom instead.
         */
        public static RequestBody parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (RequestBody) new RequestBody().mergeFrom(data);
        }
      }

    }

    /**
     * Response envelope. A ResponseHeader with a global code goes in field 1, and a ResponseBody
     * whose slots mirror the request body goes in field 2.
     */
    public static final class MobileResponse extends MessageMicro {
      public static final int HEADER_FIELD_NUMBER = 1;
      public static final int BODY_FIELD_NUMBER = 2;
      private boolean hasHeader;
      private cultural.mobile.ResponseHeader header_ = null;
      public cultural.mobile.ResponseHeader getHeader() { return header_; }
      public boolean hasHeader() { return hasHeader; }
      public MobileResponse setHeader(cultural.mobile.ResponseHeader value) { hasHeader = true; header_ = value; return this; }
      private boolean hasBody;
      private cultural.mobile.MobileResponse.ResponseBody body_ = null;
      public cultural.mobile.MobileResponse.ResponseBody getBody() { return body_; }
      public MobileResponse setBody(cultural.mobile.MobileResponse.ResponseBody value) { hasBody = true; body_ = value; return this; }
      public static MobileResponse parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (MobileResponse) new MobileResponse().mergeFrom(data);
      }
      /**
       * Each slot number matches the request slot of the same name. For example, GET_RESOURCE is 7
       * in both bodies and pairs GetResourceRequest with GetResourceResponse. Adding a request
       * kind means adding the slot under the same number on both sides.
       */
      public static final class ResponseBody extends MessageMicro {
        public static final int GET_EXHIBIT_LIST_FIELD_NUMBER = 1;
        public static final int GET_MY_EXHIBIT_LIST_FIELD_NUMBER = 2;
        public static final int GET_EXHIBIT_FIELD_NUMBER = 3;
        public static final int GET_MY_EXHIBIT_FIELD_NUMBER = 4;
        public static final int GET_EXHIBIT_STATUS_FIELD_NUMBER = 5;
        public static final int GET_EXHIBITS_TO_PRECACHE_FIELD_NUMBER = 6;
        public static final int GET_RESOURCE_FIELD_NUMBER = 7;
        public static final int GET_DYNAMIC_PARTNER_DATA_FIELD_NUMBER = 8;
        public static final int GET_USER_INFORMATION_FIELD_NUMBER = 9;
        public static final int GET_MICROSCOPE_PARAMETERS_FIELD_NUMBER = 10;
        public static final int GET_MICROSCOPE_TOKEN_FIELD_NUMBER = 11;
        public static final int LOG_FIELD_NUMBER = 12;
        private boolean hasGetExhibitList;
        private cultural.mobile.GetExhibitListResponse getExhibitList_ = null;
        public cultural.mobile.GetExhibitListResponse getGetExhibitList() { return getExhibitList_; }
        public boolean hasGetExhibitList() { return hasGetExhibitList; }
        public ResponseBody setGetExhibitList(cultural.mobile.GetExhibitListResponse value) { hasGetExhibitList = true; getExhibitList_ = value; return this; }
        private boolean hasGetMyExhibitList;
        private cultural.mobile.GetExhibitListResponse getMyExhibitList_ = null;
        public cultural.mobile.GetExhibitListResponse getGetMyExhibitList() { return getMyExhibitList_; }
        public boolean hasGetMyExhibitList() { return hasGetMyExhibitList; }
        public ResponseBody setGetMyExhibitList(cultural.mobile.GetExhibitListResponse value) { hasGetMyExhibitList = true; getMyExhibitList_ = value; return this; }
        private boolean hasGetExhibit;
        private cultural.mobile.GetExhibitResponse getExhibit_ = null;
        public cultural.mobile.GetExhibitResponse getGetExhibit() { return getExhibit_; }
        public boolean hasGetExhibit() { return hasGetExhibit; }
        public ResponseBody setGetExhibit(cultural.mobile.GetExhibitResponse value) { hasGetExhibit = true; getExhibit_ = value; return this; }
        private boolean hasGetMyExhibit;
        private cultural.mobile.GetExhibitResponse getMyExhibit_ = null;
        public cultural.mobile.GetExhibitResponse getGetMyExhibit() { return getMyExhibit_; }
        public boolean hasGetMyExhibit() { return hasGetMyExhibit; }
        public ResponseBody setGetMyExhibit(cultural.mobile.GetExhibitResponse value) { hasGetMyExhibit = true; getMyExhibit_ = value; return this; }
        private boolean hasGetExhibitStatus;
        private cultural.mobile.GetExhibitStatusResponse getExhibitStatus_ = null;
        public cultural.mobile.GetExhibitStatusResponse getGetExhibitStatus() { return getExhibitStatus_; }
        public boolean hasGetExhibitStatus() { return hasGetExhibitStatus; }
        public ResponseBody setGetExhibitStatus(cultural.mobile.GetExhibitStatusResponse value) { hasGetExhibitStatus = true; getExhibitStatus_ = value; return this; }
        private boolean hasGetExhibitsToPrecache;
        private cultural.mobile.GetExhibitsToPrecacheResponse getExhibitsToPrecache_ = null;
        public cultural.mobile.GetExhibitsToPrecacheResponse getGetExhibitsToPrecache() { return getExhibitsToPrecache_; }
        public boolean hasGetExhibitsToPrecache() { return hasGetExhibitsToPrecache; }
        public ResponseBody setGetExhibitsToPrecache(cultural.mobile.GetExhibitsToPrecacheResponse value) { hasGetExhibitsToPrecache = true; getExhibitsToPrecache_ = value; return this; }
        private boolean hasGetResource;
        private cultural.mobile.GetResourceResponse getResource_ = null;
        public cultural.mobile.GetResourceResponse getGetResource() { return getResource_; }
        public boolean hasGetResource() { return hasGetResource; }
        public ResponseBody setGetResource(cultural.mobile.GetResourceResponse value) { hasGetResource = true; getResource_ = value; return this; }
        private boolean hasGetDynamicPartnerData;
        private cultural.mobile.GetDynamicPartnerDataResponse getDynamicPartnerData_ = null;
        public cultural.mobile.GetDynamicPartnerDataResponse getGetDynamicPartnerData() { return getDynamicPartnerData_; }
        public boolean hasGetDynamicPartnerData() { return hasGetDynamicPartnerData; }
        public ResponseBody setGetDynamicPartnerData(cultural.mobile.GetDynamicPartnerDataResponse value) { hasGetDynamicPartnerData = true; getDynamicPartnerData_ = value; return this; }
        private boolean hasGetUserInformation;
        private cultural.mobile.GetUserInformationResponse getUserInformation_ = null;
        public cultural.mobile.GetUserInformationResponse getGetUserInformation() { return getUserInformation_; }
        public boolean hasGetUserInformation() { return hasGetUserInformation; }
        public ResponseBody setGetUserInformation(cultural.mobile.GetUserInformationResponse value) { hasGetUserInformation = true; getUserInformation_ = value; return this; }
        private boolean hasGetMicroscopeParameters;
        private cultural.mobile.GetMicroscopeParametersResponse getMicroscopeParameters_ = null;
        public cultural.mobile.GetMicroscopeParametersResponse getGetMicroscopeParameters() { return getMicroscopeParameters_; }
        public boolean hasGetMicroscopeParameters() { return hasGetMicroscopeParameters; }
        public ResponseBody setGetMicroscopeParameters(cultural.mobile.GetMicroscopeParametersResponse value) { hasGetMicroscopeParameters = true; getMicroscopeParameters_ = value; return this; }
        private boolean hasGetMicroscopeToken;
        private cultural.mobile.GetMicroscopeTokenResponse getMicroscopeToken_ = null;
        public cultural.mobile.GetMicroscopeTokenResponse getGetMicroscopeToken() { return getMicroscopeToken_; }
        public boolean hasGetMicroscopeToken() { return hasGetMicroscopeToken; }
        public ResponseBody setGetMicroscopeToken(cultural.mobile.GetMicroscopeTokenResponse value) { hasGetMicroscopeToken = true; getMicroscopeToken_ = value; return this; }
        private boolean hasLog;
        /**
         * The log slot holds a LogResponse, which has no fields, so only hasLog carries
         * information here.
         */
        private cultural.mobile.LogResponse log_ = null;
        public cultural.mobile.LogResponse getLog() { return log_; }
        public boolean hasLog() { return hasLog; }
        public ResponseBody setLog(cultural.mobile.LogResponse value) { hasLog = true; log_ = value; return this; }
        public static ResponseBody parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (ResponseBody) new ResponseBody().mergeFrom(data);
        }
      }

    }

    /**
     * One pyramid level: tile counts in x and y and two empty pel counts, all ints defaulting to
     * 0. TileInfo holds these as an ordered list.
     */
    public static final class PyramidLevel extends MessageMicro {
      public static final int NUM_TILES_X_FIELD_NUMBER = 1;
      public static final int NUM_TILES_Y_FIELD_NUMBER = 2;
      public static final int EMPTY_PELS_X_FIELD_NUMBER = 3;
      public static final int EMPTY_PELS_Y_FIELD_NUMBER = 4;
      private boolean hasNumTilesX;
      private int numTilesX_ = 0;
      public int getNumTilesX() { return numTilesX_; }
      public PyramidLevel setNumTilesX(int value) { hasNumTilesX = true; numTilesX_ = value; return this; }
      private boolean hasNumTilesY;
      private int numTilesY_ = 0;
      public int getNumTilesY() { return numTilesY_; }
      public PyramidLevel setNumTilesY(int value) { hasNumTilesY = true; numTilesY_ = value; return this; }
      private boolean hasEmptyPelsX;
      private int emptyPelsX_ = 0;
      public int getEmptyPelsX() { return emptyPelsX_; }
      public PyramidLevel setEmptyPelsX(int value) { hasEmptyPelsX = true; emptyPelsX_ = value; return this; }
      private boolean hasEmptyPelsY;
      private int emptyPelsY_ = 0;
      public int getEmptyPelsY() { return emptyPelsY_; }
      public PyramidLevel setEmptyPelsY(int value) { hasEmptyPelsY = true; emptyPelsY_ = value; return this; }
      public static PyramidLevel parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (PyramidLevel) new PyramidLevel().mergeFrom(data);
      }
    }

    /**
     * Request header carrying a Device and an Application. getDevice has no matching has query, so
     * a null check is how callers learn it was absent.
     */
    public static final class RequestHeader extends MessageMicro {
      public static final int DEVICE_FIELD_NUMBER = 1;
      public static final int APPLICATION_FIELD_NUMBER = 2;
      private boolean hasDevice;
      private cultural.mobile.Device device_ = null;
      public cultural.mobile.Device getDevice() { return device_; }
      public RequestHeader setDevice(cultural.mobile.Device value) { hasDevice = true; device_ = value; return this; }
      private boolean hasApplication;
      private cultural.mobile.Application application_ = null;
      public cultural.mobile.Application getApplication() { return application_; }
      public boolean hasApplication() { return hasApplication; }
      public RequestHeader setApplication(cultural.mobile.Application value) { hasApplication = true; application_ = value; return this; }
      public static RequestHeader parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (RequestHeader) new RequestHeader().mergeFrom(data);
      }
    }

    /**
     * Carries one int globalResponseCode. It is separate from the responseCode fields inside the
     * individual responses, so a response can carry a global code and per-request codes at once.
     */
    public static final class ResponseHeader extends MessageMicro {
      public static final int GLOBAL_RESPONSE_CODE_FIELD_NUMBER = 1;
      private boolean hasGlobalResponseCode;
      private int globalResponseCode_ = 0;
      public int getGlobalResponseCode() { return globalResponseCode_; }
      public ResponseHeader setGlobalResponseCode(int value) { hasGlobalResponseCode = true; globalResponseCode_ = value; return this; }
      public static ResponseHeader parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (ResponseHeader) new ResponseHeader().mergeFrom(data);
      }
    }

    /**
     * The result of a resource fetch, with up to seven optional parts matching
     * GetResourceRequest's sub-requests: image, audio, street view, static street view, microscope
     * image, pyramid and tile. Each part carries its own int response code.
     */
    public static final class Resource extends MessageMicro {
      public static final int IMAGE_FIELD_NUMBER = 1;
      public static final int AUDIO_FIELD_NUMBER = 2;
      public static final int STREET_VIEW_FIELD_NUMBER = 3;
      public static final int STATIC_STREET_VIEW_FIELD_NUMBER = 4;
      public static final int MICROSCOPE_IMAGE_FIELD_NUMBER = 5;
      public static final int MICROSCOPE_IMAGE_PYRAMID_FIELD_NUMBER = 6;
      public static final int MICROSCOPE_TILE_FIELD_NUMBER = 7;
      private boolean hasImage;
      private cultural.mobile.Resource.Image image_ = null;
      public cultural.mobile.Resource.Image getImage() { return image_; }
      public boolean hasImage() { return hasImage; }
      public Resource setImage(cultural.mobile.Resource.Image value) { hasImage = true; image_ = value; return this; }
      private boolean hasAudio;
      private cultural.mobile.Resource.Audio audio_ = null;
      public cultural.mobile.Resource.Audio getAudio() { return audio_; }
      public boolean hasAudio() { return hasAudio; }
      public Resource setAudio(cultural.mobile.Resource.Audio value) { hasAudio = true; audio_ = value; return this; }
      private boolean hasStreetView;
      private cultural.mobile.Resource.StreetView streetView_ = null;
      public cultural.mobile.Resource.StreetView getStreetView() { return streetView_; }
      public boolean hasStreetView() { return hasStreetView; }
      public Resource setStreetView(cultural.mobile.Resource.StreetView value) { hasStreetView = true; streetView_ = value; return this; }
      private boolean hasStaticStreetView;
      private cultural.mobile.Resource.StaticStreetView staticStreetView_ = null;
      public cultural.mobile.Resource.StaticStreetView getStaticStreetView() { return staticStreetView_; }
      public boolean hasStaticStreetView() { return hasStaticStreetView; }
      public Resource setStaticStreetView(cultural.mobile.Resource.StaticStreetView value) { hasStaticStreetView = true; staticStreetView_ = value; return this; }
      private boolean hasMicroscopeImage;
      /**
       * The microscope image part reuses Resource.Image under its own field number 5 and flag, so
       * an image and a microscope image can both be present in one Resource.
       */
      private cultural.mobile.Resource.Image microscopeImage_ = null;
      public cultural.mobile.Resource.Image getMicroscopeImage() { return microscopeImage_; }
      public boolean hasMicroscopeImage() { return hasMicroscopeImage; }
      public Resource setMicroscopeImage(cultural.mobile.Resource.Image value) { hasMicroscopeImage = true; microscopeImage_ = value; return this; }
      private boolean hasMicroscopeImagePyramid;
      private cultural.mobile.Resource.MicroscopeImagePyramid microscopeImagePyramid_ = null;
      public cultural.mobile.Resource.MicroscopeImagePyramid getMicroscopeImagePyramid() { return microscopeImagePyramid_; }
      public boolean hasMicroscopeImagePyramid() { return hasMicroscopeImagePyramid; }
      public Resource setMicroscopeImagePyramid(cultural.mobile.Resource.MicroscopeImagePyramid value) { hasMicroscopeImagePyramid = true; microscopeImagePyramid_ = value; return this; }
      private boolean hasMicroscopeTile;
      private cultural.mobile.Resource.MicroscopeTile microscopeTile_ = null;
      public cultural.mobile.Resource.MicroscopeTile getMicroscopeTile() { return microscopeTile_; }
      public boolean hasMicroscopeTile() { return hasMicroscopeTile; }
      public Resource setMicroscopeTile(cultural.mobile.Resource.MicroscopeTile value) { hasMicroscopeTile = true; microscopeTile_ = value; return this; }
      public static Resource parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (Resource) new Resource().mergeFrom(data);
      }
      /**
       * An int response code plus image bytes. data defaults to ByteStringMicro.EMPTY, and hasData
       * separates "no bytes sent" from zero-length bytes.
       */
      public static final class Image extends MessageMicro {
        public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
        public static final int DATA_FIELD_NUMBER = 2;
        private boolean hasResponseCode;
        private int responseCode_ = 0;
        public int getResponseCode() { return responseCode_; }
        public Image setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
        private boolean hasData;
        private ByteStringMicro data_ = ByteStringMicro.EMPTY;
        public ByteStringMicro getData() { return data_; }
        public boolean hasData() { return hasData; }
        public Image setData(ByteStringMicro value) { hasData = true; data_ = value; return this; }
        public static Image parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (Image) new Image().mergeFrom(data);
        }
      }

      /**
       * Response code, string ID and audio bytes. The ID lets a result be matched to the
       * GetResourceRequest.Audio ID that asked for it.
       */
      public static final class Audio extends MessageMicro {
        public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
        public static final int ID_FIELD_NUMBER = 2;
        public static final int DATA_FIELD_NUMBER = 3;
        private boolean hasResponseCode;
        private int responseCode_ = 0;
        public int getResponseCode() { return responseCode_; }
        public Audio setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
        private boolean hasId;
        private String id_ = "";
        public String getId() { return id_; }
        public boolean hasId() { return hasId; }
        public Audio setId(String value) { hasId = true; id_ = value; return this; }
        private boolean hasData;
        private ByteStringMicro data_ = ByteStringMicro.EMPTY;
        public ByteStringMicro getData() { return data_; }
        public boolean hasData() { return hasData; }
        public Audio setData(ByteStringMicro value) { hasData = true; data_ = value; return this; }
        public static Audio parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (Audio) new Audio().mergeFrom(data);
        }
      }

      /**
       * Street view result: int code, an XML string, zoom level, a long offline version, a long
       * maxAgeS, and a list of tiles. Only the tiles and the scalar getters are exposed; none of
       * the scalars has a presence query.
       */
      public static final class StreetView extends MessageMicro {
        public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
        public static final int XML_FIELD_NUMBER = 2;
        public static final int ZOOM_LEVEL_FIELD_NUMBER = 3;
        public static final int OFFLINE_VERSION_FIELD_NUMBER = 4;
        public static final int MAX_AGE_S_FIELD_NUMBER = 5;
        public static final int TILE_FIELD_NUMBER = 6;
        private boolean hasResponseCode;
        private int responseCode_ = 0;
        public int getResponseCode() { return responseCode_; }
        public StreetView setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
        private boolean hasXml;
        private String xml_ = "";
        public String getXml() { return xml_; }
        public StreetView setXml(String value) { hasXml = true; xml_ = value; return this; }
        private boolean hasZoomLevel;
        private int zoomLevel_ = 0;
        public int getZoomLevel() { return zoomLevel_; }
        public StreetView setZoomLevel(int value) { hasZoomLevel = true; zoomLevel_ = value; return this; }
        private boolean hasOfflineVersion;
        private long offlineVersion_ = 0L;
        public long getOfflineVersion() { return offlineVersion_; }
        public StreetView setOfflineVersion(long value) { hasOfflineVersion = true; offlineVersion_ = value; return this; }
        private boolean hasMaxAgeS;
        /**
         * maxAgeS is a long that defaults to 0L, so an unset age and an age of zero read the same
         * here.
         */
        private long maxAgeS_ = 0L;
        public long getMaxAgeS() { return maxAgeS_; }
        public StreetView setMaxAgeS(long value) { hasMaxAgeS = true; maxAgeS_ = value; return this; }
        /**
         * Tiles accumulate through addTile in order. getTile(index) throws
         * IndexOutOfBoundsException outside 0 to size - 1.
         */
        private java.util.List<cultural.mobile.Resource.StreetView.Tile> tile_ = java.util.Collections.emptyList();
        public java.util.List<cultural.mobile.Resource.StreetView.Tile> getTileList() { return tile_; }
        public cultural.mobile.Resource.StreetView.Tile getTile(int index) { return tile_.get(index); }
        public StreetView addTile(cultural.mobile.Resource.StreetView.Tile value) {
          if (tile_.isEmpty()) {
            tile_ = new java.util.ArrayList<cultural.mobile.Resource.StreetView.Tile>();
          }
          tile_.add(value);
          return this;
        }
        public static StreetView parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (StreetView) new StreetView().mergeFrom(data);
        }
        /**
         * One image tile: int x and y positions plus its bytes. x and y default to 0, and only
         * data has a presence query.
         */
        public static final class Tile extends MessageMicro {
          public static final int X_FIELD_NUMBER = 1;
          public static final int Y_FIELD_NUMBER = 2;
          public static final int DATA_FIELD_NUMBER = 3;
          private boolean hasX;
          private int x_ = 0;
          public int getX() { return x_; }
          public Tile setX(int value) { hasX = true; x_ = value; return this; }
          private boolean hasY;
          private int y_ = 0;
          public int getY() { return y_; }
          public Tile setY(int value) { hasY = true; y_ = value; return this; }
          private boolean hasData;
          private ByteStringMicro data_ = ByteStringMicro.EMPTY;
          public ByteStringMicro getData() { return data_; }
          public boolean hasData() { return hasData; }
          public Tile setData(ByteStringMicro value) { hasData = true; data_ = value; return this; }
          public static Tile parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
            return (Tile) new Tile().mergeFrom(data);
          }
        }

      }

      /**
       * Static street view result: code, the StreetViewLocation it answers, offline version, max
       * age and image bytes. It shares the offline version and max age types with
       * Resource.StreetView.
       */
      public static final class StaticStreetView extends MessageMicro {
        public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
        public static final int STREET_VIEW_LOCATION_FIELD_NUMBER = 2;
        public static final int OFFLINE_VERSION_FIELD_NUMBER = 3;
        public static final int MAX_AGE_S_FIELD_NUMBER = 4;
        public static final int DATA_FIELD_NUMBER = 5;
        private boolean hasResponseCode;
        private int responseCode_ = 0;
        public int getResponseCode() { return responseCode_; }
        public StaticStreetView setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
        private boolean hasStreetViewLocation;
        private cultural.StreetViewLocation streetViewLocation_ = null;
        public cultural.StreetViewLocation getStreetViewLocation() { return streetViewLocation_; }
        public StaticStreetView setStreetViewLocation(cultural.StreetViewLocation value) { hasStreetViewLocation = true; streetViewLocation_ = value; return this; }
        private boolean hasOfflineVersion;
        private long offlineVersion_ = 0L;
        public long getOfflineVersion() { return offlineVersion_; }
        public StaticStreetView setOfflineVersion(long value) { hasOfflineVersion = true; offlineVersion_ = value; return this; }
        private boolean hasMaxAgeS;
        private long maxAgeS_ = 0L;
        public long getMaxAgeS() { return maxAgeS_; }
        public StaticStreetView setMaxAgeS(long value) { hasMaxAgeS = true; maxAgeS_ = value; return this; }
        private boolean hasData;
        private ByteStringMicro data_ = ByteStringMicro.EMPTY;
        public ByteStringMicro getData() { return data_; }
        public boolean hasData() { return hasData; }
        public StaticStreetView setData(ByteStringMicro value) { hasData = true; data_ = value; return this; }
        public static StaticStreetView parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (StaticStreetView) new StaticStreetView().mergeFrom(data);
        }
      }

      /**
       * Pairs an int code with a TileInfo that describes tile size and the list of pyramid levels.
       */
      public static final class MicroscopeImagePyramid extends MessageMicro {
        public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
        public static final int TILE_INFO_FIELD_NUMBER = 2;
        private boolean hasResponseCode;
        private int responseCode_ = 0;
        public int getResponseCode() { return responseCode_; }
        public MicroscopeImagePyramid setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
        private boolean hasTileInfo;
        private cultural.mobile.TileInfo tileInfo_ = null;
        public cultural.mobile.TileInfo getTileInfo() { return tileInfo_; }
        public MicroscopeImagePyramid setTileInfo(cultural.mobile.TileInfo value) { hasTileInfo = true; tileInfo_ = value; return this; }
        public static MicroscopeImagePyramid parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (MicroscopeImagePyramid) new MicroscopeImagePyramid().mergeFrom(data);
        }
      }

      /**
       * One microscope tile as an int code plus image bytes, which default to EMPTY.
       */
      public static final class MicroscopeTile extends MessageMicro {
        public static final int RESPONSE_CODE_FIELD_NUMBER = 1;
        public static final int IMAGE_FIELD_NUMBER = 2;
        private boolean hasResponseCode;
        private int responseCode_ = 0;
        public int getResponseCode() { return responseCode_; }
        public MicroscopeTile setResponseCode(int value) { hasResponseCode = true; responseCode_ = value; return this; }
        private boolean hasImage;
        private ByteStringMicro image_ = ByteStringMicro.EMPTY;
        public ByteStringMicro getImage() { return image_; }
        public boolean hasImage() { return hasImage; }
        public MicroscopeTile setImage(ByteStringMicro value) { hasImage = true; image_ = value; return this; }
        public static MicroscopeTile parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (MicroscopeTile) new MicroscopeTile().mergeFrom(data);
        }
      }

    }

    /**
     * Extends TextValue.Entry with a text-to-speech ID string and a double duration. Both are
     * optional and have presence queries.
     */
    public static final class TextValueEntryExtension extends MessageMicro {
      public static final int TTS_ID_FIELD_NUMBER = 1;
      public static final int TTS_DURATION_FIELD_NUMBER = 2;
      private boolean hasTtsId;
      private String ttsId_ = "";
      public String getTtsId() { return ttsId_; }
      public boolean hasTtsId() { return hasTtsId; }
      private boolean hasTtsDuration;
      private double ttsDuration_ = 0.0;
      public double getTtsDuration() { return ttsDuration_; }
      public boolean hasTtsDuration() { return hasTtsDuration; }
      public static TextValueEntryExtension parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (TextValueEntryExtension) new TextValueEntryExtension().mergeFrom(data);
      }
    }

    /**
     * Tile width and height in ints plus an ordered list of PyramidLevel items.
     * getPyramidLevel(index) follows list order, so level 0 is the first one added or parsed.
     */
    public static final class TileInfo extends MessageMicro {
      public static final int TILE_WIDTH_FIELD_NUMBER = 1;
      public static final int TILE_HEIGHT_FIELD_NUMBER = 2;
      public static final int PYRAMID_LEVEL_FIELD_NUMBER = 3;
      private boolean hasTileWidth;
      private int tileWidth_ = 0;
      public int getTileWidth() { return tileWidth_; }
      public TileInfo setTileWidth(int value) { hasTileWidth = true; tileWidth_ = value; return this; }
      private boolean hasTileHeight;
      private int tileHeight_ = 0;
      public int getTileHeight() { return tileHeight_; }
      public TileInfo setTileHeight(int value) { hasTileHeight = true; tileHeight_ = value; return this; }
      private java.util.List<cultural.mobile.PyramidLevel> pyramidLevel_ = java.util.Collections.emptyList();
      /**
       * The count reads the live list. It stays 0 until the first addPyramidLevel swaps the shared
       * empty list for an ArrayList.
       */
      public int getPyramidLevelCount() { return pyramidLevel_.size(); }
      public cultural.mobile.PyramidLevel getPyramidLevel(int index) { return pyramidLevel_.get(index); }
      public TileInfo addPyramidLevel(cultural.mobile.PyramidLevel value) {
        if (pyramidLevel_.isEmpty()) {
          pyramidLevel_ = new java.util.ArrayList<cultural.mobile.PyramidLevel>();
        }
        pyramidLevel_.add(value);
        return this;
      }
      public static TileInfo parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (TileInfo) new TileInfo().mergeFrom(data);
      }
    }

    /**
     * A title string and a double length, each with its own flag, so a zero length can be told
     * apart from an unknown one.
     */
    public static final class YoutubeInformation extends MessageMicro {
      public static final int TITLE_FIELD_NUMBER = 1;
      public static final int LENGTH_FIELD_NUMBER = 2;
      private boolean hasTitle;
      private String title_ = "";
      public String getTitle() { return title_; }
      public boolean hasTitle() { return hasTitle; }
      public YoutubeInformation setTitle(String value) { hasTitle = true; title_ = value; return this; }
      private boolean hasLength;
      private double length_ = 0.0;
      public double getLength() { return length_; }
      public boolean hasLength() { return hasLength; }
      public YoutubeInformation setLength(double value) { hasLength = true; length_ = value; return this; }
      public static YoutubeInformation parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        return (YoutubeInformation) new YoutubeInformation().mergeFrom(data);
      }
    }

    /**
     * Namespace for street view helper messages, reached as cultural.mobile.streetview. The
     * private constructor prevents instances.
     */
    public static final class streetview {
      private streetview() {}
      /**
       * Holds an int size, an int expected item count, an int hash count and a run-length encoded
       * bitmap as bytes. The class only stores these values and does not interpret the bitmap.
       */
      public static final class ExistenceFilterRleMsg extends MessageMicro {
        public static final int SIZE_FIELD_NUMBER = 1;
        public static final int EXPECTED_ITEMS_FIELD_NUMBER = 2;
        public static final int NUM_HASHES_FIELD_NUMBER = 3;
        public static final int BITMAP_RLE_FIELD_NUMBER = 4;
        private boolean hasSize;
        private int size_ = 0;
        public int getSize() { return size_; }
        public boolean hasSize() { return hasSize; }
        private boolean hasExpectedItems;
        private int expectedItems_ = 0;
        public int getExpectedItems() { return expectedItems_; }
        private boolean hasNumHashes;
        private int numHashes_ = 0;
        public int getNumHashes() { return numHashes_; }
        public boolean hasNumHashes() { return hasNumHashes; }
        private boolean hasBitmapRle;
        private ByteStringMicro bitmapRle_ = ByteStringMicro.EMPTY;
        public ByteStringMicro getBitmapRle() { return bitmapRle_; }
        public static ExistenceFilterRleMsg parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (ExistenceFilterRleMsg) new ExistenceFilterRleMsg().mergeFrom(data);
        }
      }

      /**
       * Holds a repeated int field, an optional ExistenceFilterRleMsg and a list of panorama ID
       * strings. getPanoIdFilter is null unless hasPanoIdFilter is true.
       */
      public static final class ServerTakedown extends MessageMicro {
        public static final int MUST_REVALIDATE_ALL_FIELD_NUMBER = 1;
        public static final int PANO_ID_FILTER_FIELD_NUMBER = 2;
        public static final int PANO_ID_FIELD_NUMBER = 3;
        /**
         * mustRevalidateAll is a repeated list of boxed Integers, of which only the count is
         * exposed. A count of 0 therefore means no values were parsed.
         */
        private java.util.List<Integer> mustRevalidateAll_ = java.util.Collections.emptyList();
        public int getMustRevalidateAllCount() { return mustRevalidateAll_.size(); }
        private boolean hasPanoIdFilter;
        private cultural.mobile.streetview.ExistenceFilterRleMsg panoIdFilter_ = null;
        public cultural.mobile.streetview.ExistenceFilterRleMsg getPanoIdFilter() { return panoIdFilter_; }
        public boolean hasPanoIdFilter() { return hasPanoIdFilter; }
        /**
         * Panorama IDs are a list of strings. getPanoId(index) throws IndexOutOfBoundsException
         * for any index while the list is still the shared empty list.
         */
        private java.util.List<String> panoId_ = java.util.Collections.emptyList();
        public java.util.List<String> getPanoIdList() { return panoId_; }
        public String getPanoId(int index) { return panoId_.get(index); }
        public static ServerTakedown parseFrom(byte[] data) throws InvalidProtocolBufferMicroException {
          return (ServerTakedown) new ServerTakedown().mergeFrom(data);
        }
      }

    }

  }
}
