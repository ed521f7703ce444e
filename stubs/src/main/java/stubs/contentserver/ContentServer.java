// Stand-in for the app's content server (the mobile API that NetworkController talks to), which
// can't be had here. A small HTTP server on a free loopback port: it decodes each batch of
// MobileRequest messages and answers each with a MobileResponse built with the app's own proto
// classes from the plain data of stubs/data. Signed-in requests (an Authorization header) see
// the user's exhibits; an app whose version code the data lists as obsolete is told so.
package stubs.contentserver;

import com.google.protobuf.micro.ByteStringMicro;
import com.google.protos.micro.cultural;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Serves the mobile API from the stand-in data. */
public final class ContentServer {

  private static final int OK = 1;
  private static final int ERROR = 2;
  private static final int NOT_FOUND = 6;
  private static final int UPDATED = 0;
  private static final int CURRENT = 5;
  private static final int OBSOLETE = 2;
  private static final int DEFAULT_PAGE_LENGTH = 10;

  private final ContentData data;
  private final MicroscopeProtection protection;
  private final HttpServer server;
  private final List<cultural.logs.MobileClientLog> logs =
      Collections.synchronizedList(new ArrayList<cultural.logs.MobileClientLog>());
  private final List<cultural.mobile.MobileRequest.RequestBody> requests =
      Collections.synchronizedList(new ArrayList<cultural.mobile.MobileRequest.RequestBody>());

  private ContentServer(File dataDirectory) throws IOException {
    data = new ContentData(dataDirectory);
    protection = new MicroscopeProtection(data.json.channelKey);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (IOException | RuntimeException e) {
        e.printStackTrace();
        exchange.sendResponseHeaders(500, -1);
      } finally {
        exchange.close();
      }
    });
  }

  /** Starts a server of the data in the directory (stubs/data for the default data). */
  public static ContentServer start(File dataDirectory) throws IOException {
    ContentServer contentServer = new ContentServer(dataDirectory);
    contentServer.server.start();
    return contentServer;
  }

  /** The URL to set as the app's server ("net-base-url"). */
  public String getBaseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile";
  }

  public void stop() {
    server.stop(0);
  }

  /** The client logs received so far. */
  public List<cultural.logs.MobileClientLog> getReceivedLogs() {
    return new ArrayList<>(logs);
  }

  /** The request bodies received so far, in order. */
  public List<cultural.mobile.MobileRequest.RequestBody> getReceivedRequests() {
    return new ArrayList<>(requests);
  }

  private void handle(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(405, -1);
      return;
    }
    boolean signedIn = exchange.getRequestHeaders().getFirst("Authorization") != null;
    DataInputStream in = new DataInputStream(exchange.getRequestBody());
    int count = in.readInt();
    cultural.mobile.MobileRequest header = read(in);
    List<cultural.mobile.MobileResponse> responses = new ArrayList<>();
    boolean obsolete = header.hasHeader() && header.getHeader().hasApplication()
        && data.json.obsoleteVersionCodes.contains(
            header.getHeader().getApplication().getApplicationVersionCode());
    responses.add(new cultural.mobile.MobileResponse().setHeader(
        new cultural.mobile.ResponseHeader().setGlobalResponseCode(obsolete ? OBSOLETE : OK)));
    for (int i = 1; i < count && !obsolete; i++) {
      cultural.mobile.MobileRequest.RequestBody body = read(in).getBody();
      requests.add(body);
      responses.add(new cultural.mobile.MobileResponse().setBody(answer(body, signedIn)));
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(responses.size());
    for (cultural.mobile.MobileResponse response : responses) {
      byte[] message = response.toByteArray();
      out.writeInt(message.length);
      out.write(message);
    }
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.sendResponseHeaders(200, bytes.size());
    try (OutputStream body = exchange.getResponseBody()) {
      bytes.writeTo(body);
    }
  }

  private static cultural.mobile.MobileRequest read(DataInputStream in) throws IOException {
    byte[] message = new byte[in.readInt()];
    in.readFully(message);
    cultural.mobile.MobileRequest request = new cultural.mobile.MobileRequest();
    request.mergeFrom(message);
    return request;
  }

  private cultural.mobile.MobileResponse.ResponseBody answer(
      cultural.mobile.MobileRequest.RequestBody body, boolean signedIn) throws IOException {
    cultural.mobile.MobileResponse.ResponseBody response =
        new cultural.mobile.MobileResponse.ResponseBody();
    if (body.hasGetExhibitList()) {
      response.setGetExhibitList(exhibitList(body.getGetExhibitList(), listedExhibits()));
    } else if (body.hasGetMyExhibitList()) {
      response.setGetMyExhibitList(signedIn
          ? exhibitList(body.getGetMyExhibitList(), myExhibits())
          : new cultural.mobile.GetExhibitListResponse().setResponseCode(ERROR));
    } else if (body.hasGetExhibit()) {
      response.setGetExhibit(exhibit(body.getGetExhibit().getExhibitId(), false));
    } else if (body.hasGetMyExhibit()) {
      response.setGetMyExhibit(signedIn ? exhibit(body.getGetMyExhibit().getExhibitId(), true)
          : new cultural.mobile.GetExhibitResponse().setResponseCode(ERROR));
    } else if (body.hasGetExhibitStatus()) {
      response.setGetExhibitStatus(exhibitStatus(body.getGetExhibitStatus()));
    } else if (body.hasGetExhibitsToPrecache()) {
      response.setGetExhibitsToPrecache(exhibitsToPrecache());
    } else if (body.hasGetResource()) {
      response.setGetResource(new cultural.mobile.GetResourceResponse()
          .setResource(resource(body.getGetResource())));
    } else if (body.hasGetDynamicPartnerData()) {
      response.setGetDynamicPartnerData(new cultural.mobile.GetDynamicPartnerDataResponse()
          .setResponseCode(OK).setPartnerData(data.partnerMessage()));
    } else if (body.hasGetUserInformation()) {
      response.setGetUserInformation(new cultural.mobile.GetUserInformationResponse()
          .setResponseCode(OK).setMyExhibitsEnabled(signedIn));
    } else if (body.hasGetMicroscopeParameters()) {
      response.setGetMicroscopeParameters(new cultural.mobile.GetMicroscopeParametersResponse()
          .setResponseCode(OK)
          .setProtectedParameters(ContentData.bytes(protection.protectedParameters())));
    } else if (body.hasGetMicroscopeToken()) {
      response.setGetMicroscopeToken(new cultural.mobile.GetMicroscopeTokenResponse()
          .setResponseCode(OK)
          .setToken(protection.assetToken(body.getGetMicroscopeToken().getAssetId())));
    } else if (body.hasLog()) {
      logs.addAll(body.getLog().getLogList());
      response.setLog(new cultural.mobile.LogResponse());
    }
    return response;
  }

  private List<ContentData.Exhibit> listedExhibits() {
    List<ContentData.Exhibit> exhibits = new ArrayList<>();
    for (ContentData.Exhibit exhibit : data.json.exhibits) {
      if (exhibit.listed) {
        exhibits.add(exhibit);
      }
    }
    return exhibits;
  }

  private List<ContentData.Exhibit> myExhibits() {
    List<ContentData.Exhibit> exhibits = new ArrayList<>();
    for (String id : data.json.myExhibits) {
      exhibits.add(data.exhibit(id));
    }
    return exhibits;
  }

  /** A page of the exhibits that match the query; the token is the page's first index. */
  private cultural.mobile.GetExhibitListResponse exhibitList(
      cultural.mobile.GetExhibitListRequest request, List<ContentData.Exhibit> candidates)
      throws IOException {
    List<ContentData.Exhibit> matches = new ArrayList<>();
    String query = request.getQuery().toLowerCase(Locale.ROOT);
    for (ContentData.Exhibit exhibit : candidates) {
      if ((exhibit.title + " " + exhibit.description).toLowerCase(Locale.ROOT).contains(query)) {
        matches.add(exhibit);
      }
    }
    int start = request.hasToken() ? Integer.parseInt(request.getToken().toStringUtf8()) : 0;
    int length = request.hasLength() && request.getLength() > 0
        ? request.getLength() : DEFAULT_PAGE_LENGTH;
    int end = Math.min(matches.size(), start + length);
    cultural.mobile.GetExhibitListResponse response = new cultural.mobile.GetExhibitListResponse()
        .setResponseCode(OK).setTotalMatches(matches.size());
    for (ContentData.Exhibit exhibit : matches.subList(Math.min(start, end), end)) {
      response.addExhibitWithResources(new cultural.mobile.ExhibitWithResource()
          .setExhibit(data.exhibitMessage(exhibit))
          .addResource(new cultural.mobile.Resource().setImage(image(exhibit, exhibit.cover))));
    }
    if (end < matches.size()) {
      response.setNextToken(ByteStringMicro.copyFromUtf8(Integer.toString(end)));
    }
    if (start > 0) {
      response.setPrevToken(ByteStringMicro.copyFromUtf8(
          Integer.toString(Math.max(0, start - length))));
    }
    return response;
  }

  private cultural.mobile.GetExhibitResponse exhibit(String id, boolean mine) throws IOException {
    ContentData.Exhibit exhibit = data.exhibit(id);
    if (exhibit == null || (!mine && !exhibit.listed)) {
      return new cultural.mobile.GetExhibitResponse().setResponseCode(ERROR);
    }
    cultural.mobile.ExhibitWithResource withResource = new cultural.mobile.ExhibitWithResource()
        .setExhibit(data.exhibitMessage(exhibit));
    for (ContentData.Asset asset : exhibit.assets) {
      withResource.addAsset(data.assetMessage(asset));
    }
    for (cultural.Schema.PropertySpec spec : data.propertySpecs()) {
      withResource.addPropertySpec(spec);
    }
    return new cultural.mobile.GetExhibitResponse().setResponseCode(OK)
        .setExhibitWithResources(withResource);
  }

  /** Status 0 for an exhibit whose hash is current, 1 for one that changed or went. */
  private cultural.mobile.GetExhibitStatusResponse exhibitStatus(
      cultural.mobile.GetExhibitStatusRequest request) {
    cultural.mobile.GetExhibitStatusResponse response =
        new cultural.mobile.GetExhibitStatusResponse().setResponseCode(OK);
    for (cultural.mobile.GetExhibitStatusRequest.ClientExhibitStatus status
        : request.getClientExhibitStatusList()) {
      ContentData.Exhibit exhibit = data.exhibit(status.getExhibitId());
      boolean current = exhibit != null && exhibit.hash.equals(status.getExhibitHash());
      response.addServerExhibitStatus(
          new cultural.mobile.GetExhibitStatusResponse.ServerExhibitStatus()
              .setExhibitId(status.getExhibitId())
              .setExhibitHash(exhibit == null ? status.getExhibitHash() : exhibit.hash)
              .setExhibitStatus(current ? 0 : 1));
    }
    return response;
  }

  private cultural.mobile.GetExhibitsToPrecacheResponse exhibitsToPrecache() {
    cultural.mobile.GetExhibitsToPrecacheResponse response =
        new cultural.mobile.GetExhibitsToPrecacheResponse().setResponseCode(OK);
    for (String id : data.json.precache) {
      response.addExhibitToPrecache(
          new cultural.mobile.GetExhibitsToPrecacheResponse.ExhibitToPrecache()
              .setExhibitId(id).setExhibitHash(data.exhibit(id).hash));
    }
    return response;
  }

  private cultural.mobile.Resource resource(cultural.mobile.GetResourceRequest request)
      throws IOException {
    cultural.mobile.Resource resource = new cultural.mobile.Resource();
    ContentData.Exhibit exhibit = data.exhibit(request.getExhibitId());
    if (request.hasImage()) {
      resource.setImage(image(exhibit, request.getImage().getAssetId()));
    } else if (request.hasMicroscopeImage()) {
      resource.setMicroscopeImage(region(exhibit, request.getMicroscopeImage()));
    } else if (request.hasAudio()) {
      resource.setAudio(audio(exhibit, request.getAudio().getId()));
    } else if (request.hasStreetView()) {
      resource.setStreetView(streetView(request.getStreetView()));
    } else if (request.hasStaticStreetView()) {
      resource.setStaticStreetView(staticStreetView(request.getStaticStreetView()));
    } else if (request.hasMicroscopeImagePyramid()) {
      resource.setMicroscopeImagePyramid(pyramid(request.getMicroscopeImagePyramid()));
    } else if (request.hasMicroscopeTile()) {
      resource.setMicroscopeTile(tile(request.getMicroscopeTile()));
    }
    return resource;
  }

  private cultural.mobile.Resource.Image image(ContentData.Exhibit exhibit, String assetId)
      throws IOException {
    ContentData.Asset asset = exhibit == null ? null : data.asset(exhibit, assetId);
    if (asset == null || asset.image == null) {
      return new cultural.mobile.Resource.Image().setResponseCode(NOT_FOUND);
    }
    return new cultural.mobile.Resource.Image().setResponseCode(OK)
        .setData(ContentData.bytes(data.file(asset.image)));
  }

  /** The region of the image that the request's zoom shows. */
  private cultural.mobile.Resource.Image region(ContentData.Exhibit exhibit,
      cultural.mobile.GetResourceRequest.MicroscopeImage request) throws IOException {
    cultural.mobile.Resource.Image image = image(exhibit, request.getAssetId());
    if (!image.hasData() || !request.hasMicroscopeZoom()) {
      return image;
    }
    BufferedImage whole = Images.read(image.getData().toByteArray());
    cultural.MicroscopeZoom zoom = request.getMicroscopeZoom();
    int width = Math.max(1, Math.round(Math.min(1, zoom.getSizeWidth()) * whole.getWidth()));
    int height = Math.max(1, Math.round(Math.min(1, zoom.getSizeHeight()) * whole.getHeight()));
    int left = Math.max(0, Math.min(whole.getWidth() - width,
        Math.round(zoom.getXPosition() * whole.getWidth()) - width / 2));
    int top = Math.max(0, Math.min(whole.getHeight() - height,
        Math.round(zoom.getYPosition() * whole.getHeight()) - height / 2));
    return image.setData(
        ContentData.bytes(Images.png(Images.crop(whole, left, top, width, height))));
  }

  private cultural.mobile.Resource.Audio audio(ContentData.Exhibit exhibit, String id)
      throws IOException {
    ContentData.Asset asset = exhibit == null ? null : data.asset(exhibit, id);
    if (asset == null || asset.audio == null) {
      return new cultural.mobile.Resource.Audio().setResponseCode(NOT_FOUND).setId(id);
    }
    return new cultural.mobile.Resource.Audio().setResponseCode(OK).setId(id)
        .setData(ContentData.bytes(data.file(asset.audio)));
  }

  /** The panorama's metadata and, when asked for, its tiles at full size. */
  private cultural.mobile.Resource.StreetView streetView(
      cultural.mobile.GetResourceRequest.StreetView request) throws IOException {
    String panoId = request.getStreetViewLocation().getPanoramaId();
    ContentData.Panorama panorama = data.json.panoramas.get(panoId);
    if (panorama == null) {
      return new cultural.mobile.Resource.StreetView().setResponseCode(NOT_FOUND);
    }
    if (request.hasGetImagery() && !request.getGetImagery()) {
      // A validity check of a panorama that the app keeps offline.
      return new cultural.mobile.Resource.StreetView().setResponseCode(
          request.hasKnownOfflineVersion()
              && request.getKnownOfflineVersion() == panorama.offlineVersion ? CURRENT : UPDATED);
    }
    BufferedImage image = Images.read(data.file(panorama.image));
    int zoom = 0;
    while ((Images.TILE_SIZE << zoom) < image.getWidth()) {
      zoom++;
    }
    String xml = String.format(Locale.ROOT, "<panorama pano_id=\"%s\" image_width=\"%d\" "
        + "image_height=\"%d\" tile_width=\"%d\" tile_height=\"%d\" pano_yaw_deg=\"%s\" "
        + "tilt_yaw_deg=\"0\" tilt_pitch_deg=\"0\" lat=\"%s\" lng=\"%s\"/>",
        panoId, image.getWidth(), image.getHeight(), Images.TILE_SIZE, Images.TILE_SIZE,
        panorama.yaw, panorama.lat, panorama.lng);
    cultural.mobile.Resource.StreetView streetView = new cultural.mobile.Resource.StreetView()
        .setResponseCode(OK).setXml(xml).setZoomLevel(zoom)
        .setOfflineVersion(panorama.offlineVersion).setMaxAgeS(panorama.maxAgeSeconds);
    for (int y = 0; y * Images.TILE_SIZE < image.getHeight(); y++) {
      for (int x = 0; x * Images.TILE_SIZE < image.getWidth(); x++) {
        streetView.addTile(new cultural.mobile.Resource.StreetView.Tile().setX(x).setY(y)
            .setData(ContentData.bytes(Images.png(Images.crop(image, x * Images.TILE_SIZE,
                y * Images.TILE_SIZE, Images.TILE_SIZE, Images.TILE_SIZE)))));
      }
    }
    return streetView;
  }

  /** A thumbnail of the panorama: the quarter of it around the heading. */
  private cultural.mobile.Resource.StaticStreetView staticStreetView(
      cultural.mobile.GetResourceRequest.StreetView request) throws IOException {
    cultural.StreetViewLocation location = request.getStreetViewLocation();
    ContentData.Panorama panorama = data.json.panoramas.get(location.getPanoramaId());
    if (panorama == null) {
      return new cultural.mobile.Resource.StaticStreetView().setResponseCode(NOT_FOUND);
    }
    BufferedImage image = Images.read(data.file(panorama.image));
    int width = image.getWidth() / 4;
    int center = (int) (((location.getHeading() - panorama.yaw) / 360.0 + 0.5) * image.getWidth());
    int left = Math.floorMod(center - width / 2, image.getWidth() - width);
    byte[] thumbnail = Images.png(
        Images.crop(image, left, image.getHeight() / 4, width, image.getHeight() / 2));
    if (!location.hasHorzFovDegrees()) {
      // The answer names the view drawn, with its horizontal field of view.
      location.setHorzFovDegrees(location.getFovDegrees());
    }
    return new cultural.mobile.Resource.StaticStreetView().setResponseCode(OK)
        .setStreetViewLocation(location).setOfflineVersion(panorama.offlineVersion)
        .setMaxAgeS(panorama.maxAgeSeconds).setData(ContentData.bytes(thumbnail));
  }

  private cultural.mobile.Resource.MicroscopeImagePyramid pyramid(
      cultural.mobile.GetResourceRequest.MicroscopeImagePyramid request) throws IOException {
    ContentData.Asset asset = data.assetByImage(request.getImageUrl());
    if (asset == null) {
      return new cultural.mobile.Resource.MicroscopeImagePyramid().setResponseCode(NOT_FOUND);
    }
    return new cultural.mobile.Resource.MicroscopeImagePyramid().setResponseCode(OK)
        .setTileInfo(Images.tileInfo(Images.read(data.file(asset.image))));
  }

  /** A tile of the image's pyramid; a secured image's tile needs its token and is encrypted. */
  private cultural.mobile.Resource.MicroscopeTile tile(
      cultural.mobile.GetResourceRequest.MicroscopeTile request) throws IOException {
    ContentData.Asset asset = data.assetByImage(request.getImageUrl());
    if (asset == null || (asset.secured && !protection.isTileTokenValid(asset.id,
        request.getImageUrl(), request.getX(), request.getY(), request.getZ(),
        request.getToken()))) {
      return new cultural.mobile.Resource.MicroscopeTile().setResponseCode(NOT_FOUND);
    }
    byte[] tile = Images.tile(Images.read(data.file(asset.image)),
        request.getX(), request.getY(), request.getZ());
    if (tile == null) {
      return new cultural.mobile.Resource.MicroscopeTile().setResponseCode(NOT_FOUND);
    }
    return new cultural.mobile.Resource.MicroscopeTile().setResponseCode(OK)
        .setImage(ContentData.bytes(asset.secured ? protection.encryptTile(tile) : tile));
  }
}
