// Stand-in for the Proximity Beacon API's server, which can't be had here: a loopback HTTP server
// that answers the visitor's observed-beacon lookups from stubs/data/beacons.json. A beacon whose
// entry has a status answers the lookup that names it with that HTTP status.
package stubs.beaconserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

/** The beacon server, on loopback. */
public final class BeaconServer {

  private static final String OBSERVED_BEACONS = "/proximitybeacon/v1/serve/observedbeacons";

  private final JsonArray beacons;
  private final HttpServer server;
  private int lookups;

  private BeaconServer(File data) throws IOException {
    try (Reader reader = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
      beacons = new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray("beacons");
    }
    // Serves plain HTTP on a loopback port the system picks, while the public Proximity Beacon API
    // is reached over HTTPS at a fixed Google host.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // No API key or other credential is checked on a lookup here, while the public API refuses
    // requests that carry none.
    server.createContext(OBSERVED_BEACONS, exchange -> {
      try {
        observedBeacons(exchange);
      } catch (IOException | RuntimeException e) {
        e.printStackTrace();
        throw e;
      }
    });
  }

  /** Starts the server on the beacons of the data file. */
  public static BeaconServer start(File data) throws IOException {
    BeaconServer beaconServer = new BeaconServer(data);
    beaconServer.server.start();
    return beaconServer;
  }

  /** The root URL of the API, to set as the client's environment. */
  public String getRootUrl() {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
        + server.getAddress().getPort() + "/";
  }

  /** How many lookups the server has answered. */
  public synchronized int getLookups() {
    return lookups;
  }

  public void stop() {
    server.stop(0);
  }

  /** Answers each observed beacon that the data holds with its attachments of the asked types. */
  private void observedBeacons(HttpExchange exchange) throws IOException {
    JsonObject request;
    InputStream body = exchange.getRequestBody();
    if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      body = new GZIPInputStream(body);
    }
    try (Reader reader = new InputStreamReader(body, StandardCharsets.UTF_8)) {
      request = new JsonParser().parse(reader).getAsJsonObject();
    }
    synchronized (this) {
      lookups++;
    }
    int status = 200;
    JsonArray found = new JsonArray();
    for (JsonElement observation : request.getAsJsonArray("observation")) {
      String id = observation.getAsJsonObject().getAsJsonObject("beaconId").get("id").getAsString();
      for (JsonElement element : beacons) {
        JsonObject beacon = element.getAsJsonObject();
        if (beacon.getAsJsonObject("beaconId").get("id").getAsString().equals(id)) {
          if (beacon.has("status")) {
            status = beacon.get("status").getAsInt();
          }
          JsonObject info = new JsonObject();
          info.add("beaconId", beacon.get("beaconId"));
          JsonArray attachments = new JsonArray();
          for (JsonElement attachment : beacon.getAsJsonArray("attachment")) {
            JsonObject namespacedType =
                attachment.getAsJsonObject().getAsJsonObject("namespacedType");
            if (isAsked(request, namespacedType)) {
              JsonObject withBeacon = new JsonObject();
              withBeacon.add("beaconId", beacon.get("beaconId"));
              withBeacon.add("namespacedType", namespacedType);
              withBeacon.add("data", attachment.getAsJsonObject().get("data"));
              attachments.add(withBeacon);
            }
          }
          info.add("attachment", attachments);
          found.add(info);
        }
      }
    }
    JsonObject response = new JsonObject();
    response.add("beacon", found);
    // A status other than 200 gets an empty JSON object as its body here, not the error object
    // that Google APIs send with a failed call.
    byte[] answer = (status == 200 ? response.toString() : "{}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  private static boolean isAsked(JsonObject request, JsonObject namespacedType) {
    JsonArray types = request.getAsJsonArray("attachmentType");
    if (types == null) {
      return true;
    }
    for (JsonElement type : types) {
      if (type.equals(namespacedType)) {
        return true;
      }
    }
    return false;
  }
}
