package hr.garrolin.roomlab;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON calls to the hotel server. They block, so they run on MainActivity's worker thread.
 */
final class Api {
  /** A non-2xx answer; the message is the server's error text. */
  static final class Failure extends Exception {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }

  private Api() {}

  /** The server's base URL: http or https with a host, without trailing slashes. */
  static String serverUrl(String input) throws Exception {
    String url = input.trim(); URI uri;
    try { uri = new URI(url); } catch (Exception error) { throw new Exception("Not a valid URL"); }
    if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null)
      throw new Exception("Enter an http:// or https:// address with a host");
    while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
    return url;
  }

  /** GET when body is null, else POST of body; a device's id and token go with it when both are set. */
  static JSONObject call(String server, String path, String id, String token, JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
    try {
      // About 10 s each way, so a silent server never holds the single worker thread for long.
      connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
      connection.setRequestProperty("Accept", "application/json");
      if (!id.isEmpty() && !token.isEmpty()) {
        connection.setRequestProperty("X-Device-Id", id); connection.setRequestProperty("Authorization", "Bearer " + token);
      }
      if (body != null) {
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int status = connection.getResponseCode(); boolean ok = status >= 200 && status < 300;
      String answer = read(ok ? connection.getInputStream() : connection.getErrorStream());
      if (ok) return new JSONObject(answer);
      String error = "";
      try { error = new JSONObject(answer).optString("error"); } catch (Exception notJson) {}
      throw new Failure(status, error.isEmpty() ? "HTTP " + status : error);
    } finally { connection.disconnect(); }
  }

  private static String read(InputStream in) throws Exception {
    if (in == null) return "";
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int read;
      while ((read = stream.read(b)) != -1) out.write(b, 0, read);
      return out.toString("UTF-8");
    }
  }
}
