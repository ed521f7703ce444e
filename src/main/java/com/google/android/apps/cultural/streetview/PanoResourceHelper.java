/*
 * Turns a Street View resource into a viewer PanoramaImage. The async method waits for the
 * resource, then works on the executor: it parses the resource's XML with parseMetadata and wraps
 * the tiles in a PanoTileSet. It sizes the PanoMetadata to the image at the resource's zoom level.
 * Parsing reads the attributes of the first element only and reports failures as
 * IllegalArgumentException.
 */
package com.google.android.apps.cultural.streetview;

import android.util.Xml;

import com.google.android.apps.cultural.content.StreetViewLocationData;
import com.google.android.apps.lightcycle.util.PanoMetadata;
import com.google.android.apps.lightcycle.viewer.PanoramaImage;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.protos.micro.cultural;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Turns the Street View resource of a panorama into a {@link PanoramaImage}. The resource's XML
 * describes the panorama:
 * {@code <panorama pano_id="" image_width="" image_height="" tile_width="" tile_height=""
 * pano_yaw_deg="" tilt_yaw_deg="" tilt_pitch_deg="" lat="" lng=""/>}, and its tiles are those of
 * its zoom level.
 */
public final class PanoResourceHelper {

  /** Builds the panorama on the executor once the resource has arrived. */
  public static ListenableFuture<PanoramaImage> createAsyncPanoramaImage(
      ListenableFuture<cultural.mobile.Resource.StreetView> streetViewFuture,
      StreetViewLocationData location, ListeningScheduledExecutorService executor) {
    return Futures.transform(streetViewFuture,
        new Function<cultural.mobile.Resource.StreetView, PanoramaImage>() {
          @Override
          public PanoramaImage apply(cultural.mobile.Resource.StreetView streetView) {
            // This runs on the executor, so an IllegalArgumentException thrown here fails the
            // returned future and is not thrown to the caller.
            TiledPanoMetadata metadata = parseMetadata(streetView.getXml());
            int zoom = streetView.getZoomLevel();
            // The tile set and the panorama dimensions are both taken from the same zoom level, so
            // the viewer's image size agrees with the tile grid.
            return new PanoramaImage(new PanoTileSet(streetView, metadata), new PanoMetadata(
                metadata.getImageWidthForZoom(zoom), metadata.getImageHeightForZoom(zoom)));
          }
        }, executor);
  }

  /** Reads the metadata XML; throws IllegalArgumentException when it is malformed. */
  public static TiledPanoMetadata parseMetadata(String xml) {
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(new StringReader(xml));
      // Skips prolog, whitespace and comments until the first start tag. Reaching the end of the
      // document first means there is no element at all.
      while (parser.next() != XmlPullParser.START_TAG) {
        if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
          throw new IllegalArgumentException("No panorama element in metadata");
        }
      }
      // Only the root element is read; its children are never examined.
      if (!"panorama".equals(parser.getName())) {
        throw new IllegalArgumentException("Not a panorama: " + parser.getName());
      }
      // The sizes are parsed as doubles and truncated, so "512.9" becomes 512.
      return new TiledPanoMetadata(
          number(parser, "pano_yaw_deg"), number(parser, "tilt_yaw_deg"),
          number(parser, "tilt_pitch_deg"),
          (int) number(parser, "image_width"), (int) number(parser, "image_height"),
          (int) number(parser, "tile_width"), (int) number(parser, "tile_height"),
          number(parser, "lat"), number(parser, "lng"),
          parser.getAttributeValue(null, "pano_id"));
    } catch (XmlPullParserException | IOException e) {
      // Parser and I/O errors are wrapped, so callers face a single unchecked exception type.
      throw new IllegalArgumentException("Malformed panorama metadata", e);
    }
  }

  private static double number(XmlPullParser parser, String name) {
    String value = parser.getAttributeValue(null, name);
    // A missing attribute reads as 0. A non-numeric value throws NumberFormatException, which is
    // itself an IllegalArgumentException.
    return value == null ? 0 : Double.parseDouble(value);
  }

  private PanoResourceHelper() {}
}
