// Stand-in for the hotel server that Room Lab pairs with and polls, which can't be had here: written
// from the app's calls alone. Devices, pairings and requests live in memory; the room's content is
// read from a JSON file on every call, so editing that file changes the room.
// Run from the project root, after any Maven build has copied org.json to target/stubs:
//   java -cp target/stubs/json.jar stubs/HotelServer.java [port] [room file]
// It serves plain HTTP on 127.0.0.1:port (8080) and HTTPS for hotel-screen.example on 127.0.0.1:443
// with the self-signed certificate in stubs/hotel-screen.p12. Files in the folder www beside the room
// file (stubs/www) are served as they are.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotelServer {
  static final class Device { String id, token, code, model; long expiresAt; boolean paired; }

  static final Map<String, Device> devices = new ConcurrentHashMap<>();
  /** Each request key's first answer, given again for a retry. */
  static final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
  static final SecureRandom random = new SecureRandom();
  static Path room, www;

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    room = Path.of(args.length > 1 ? args[1] : "stubs/room.json"); www = room.toAbsolutePath().normalize().getParent().resolve("www");
    char[] password = "roomlab".toCharArray(); KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of("stubs/hotel-screen.p12"))) { store.load(in, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
    HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); secure.setHttpsConfigurator(new HttpsConfigurator(tls));
    for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), secure)) {
      server.createContext("/", HotelServer::handle); server.start();
    }
    System.out.println("Hotel server stand-in on http://127.0.0.1:" + port + " and https://hotel-screen.example, room from " + room);
  }

  static void handle(HttpExchange exchange) {
    try {
      String path = exchange.getRequestURI().getPath(); boolean post = exchange.getRequestMethod().equals("POST");
      if (post && path.equals("/api/pair/start")) pairStart(exchange);
      else if (path.equals("/pair")) pair(exchange);
      else if (path.equals("/api/device/config")) config(exchange);
      else if (post && path.equals("/api/device/request")) request(exchange);
      else file(exchange, path);
    } catch (Exception error) {
      try { send(exchange, 500, "Server error: " + error); } catch (Exception closed) {}
    } finally { exchange.close(); }
  }

  static void pairStart(HttpExchange exchange) throws Exception {
    Device device = new Device(); device.id = UUID.randomUUID().toString(); device.token = UUID.randomUUID().toString();
    device.code = String.format("%06d", random.nextInt(1000000)); device.expiresAt = System.currentTimeMillis() + 300000;
    device.model = body(exchange).optString("model"); devices.put(device.id, device);
    System.out.println("Pairing code " + device.code + " for " + device.model);
    send(exchange, 200, new JSONObject().put("id", device.id).put("token", device.token).put("code", device.code).put("expiresAt", device.expiresAt));
  }

  /** What the phone opens from the TV's QR code, once signed in. */
  static void pair(HttpExchange exchange) throws Exception {
    Matcher match = Pattern.compile("(?:^|&)code=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
    String code = match.find() ? match.group(1) : "";
    Device device = devices.values().stream().filter(d -> d.code.equals(code)).findFirst().orElse(null);
    if (device == null) { page(exchange, 404, "Unknown pairing code."); return; }
    if (System.currentTimeMillis() > device.expiresAt) { page(exchange, 410, "This pairing code has expired. Create a new one on the TV."); return; }
    device.paired = true; System.out.println("Paired " + device.model + " with code " + code);
    page(exchange, 200, "The TV is now connected to this room.");
  }

  static void config(HttpExchange exchange) throws Exception {
    Device device = device(exchange);
    if (device == null) { send(exchange, 401, "Unknown device or token"); return; }
    if (!device.paired) { send(exchange, 200, new JSONObject().put("paired", false)); return; }
    JSONObject content = new JSONObject(Files.readString(room)).put("paired", true);
    if (!content.has("validUntil")) content.put("validUntil", System.currentTimeMillis() + 600000);
    send(exchange, 200, content);
  }

  static void request(HttpExchange exchange) throws Exception {
    Device device = device(exchange);
    if (device == null) { send(exchange, 401, "Unknown device or token"); return; }
    JSONObject asked = body(exchange), answer = answers.get(asked.optString("key"));
    if (answer == null) {
      JSONObject item = null; JSONArray services = new JSONObject(Files.readString(room)).optJSONArray("services");
      for (int i = 0; services != null && i < services.length(); i++) {
        JSONObject service = services.getJSONObject(i);
        if (service.optString("kind").equals(asked.optString("kind")) && service.optString("title").equals(asked.optString("item"))) item = service;
      }
      if (item == null) { send(exchange, 404, "No such item in this room's services"); return; }
      String number = String.valueOf(answers.size() + 1);
      answer = item.optString("action").equals("housekeeping") ? new JSONObject().put("status", "sent").put("reference", "HK-" + number) : new JSONObject().put("status", "test-received").put("id", "T-" + number);
      answers.put(asked.optString("key"), answer);
    }
    System.out.println("Request " + asked + " from " + device.model + ": " + answer);
    send(exchange, 200, answer);
  }

  static void file(HttpExchange exchange, String path) throws Exception {
    Path file = www.resolve(path.substring(1)).normalize();
    if (!file.startsWith(www) || !Files.isRegularFile(file)) { send(exchange, 404, "Not found"); return; }
    String type = URLConnection.guessContentTypeFromName(file.toString());
    reply(exchange, 200, type == null ? "application/json" : type, Files.readAllBytes(file));
  }

  static Device device(HttpExchange exchange) {
    Device device = devices.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Device-Id")));
    return device != null && ("Bearer " + device.token).equals(exchange.getRequestHeaders().getFirst("Authorization")) ? device : null;
  }

  static JSONObject body(HttpExchange exchange) throws Exception {
    return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int status, JSONObject answer) throws Exception {
    reply(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int status, String error) throws Exception { send(exchange, status, new JSONObject().put("error", error)); }

  static void page(HttpExchange exchange, int status, String text) throws Exception {
    reply(exchange, status, "text/html; charset=utf-8", ("<!doctype html><title>Room Lab pairing</title><p>" + text + "</p>").getBytes(StandardCharsets.UTF_8));
  }

  static void reply(HttpExchange exchange, int status, String type, byte[] data) throws Exception {
    exchange.getResponseHeaders().set("Content-Type", type); exchange.sendResponseHeaders(status, data.length);
    exchange.getResponseBody().write(data);
  }
}
