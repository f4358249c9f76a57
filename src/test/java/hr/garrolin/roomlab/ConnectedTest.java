/*
 * Runs end-to-end tests against a local HTTP server on port 18080. The server is launched once per
 * class as a separate Java process from stubs/HotelServer.java. It reads room.json from a
 * temporary copy of stubs/, so a test changes the server's answers by rewriting that file through
 * room(content). Before each test the file is restored from stubs/. Screens are driven through
 * ScreenDriver, and pair() brings a TV to the paired state by opening the pairing link, as a phone
 * would.
 */
package hr.garrolin.roomlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs that need the hotel server, against the stand-in in stubs/ started here. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedTest extends ScreenDriver {
  /**
   * Must match the port argument passed to the server process.
   */
  static final String SERVER = "http://127.0.0.1:18080";
  /**
   * Shared by every test in the class: set in startStub, and read by stopStub and the room
   * helpers.
   */
  static Path dir; static Process stub;

  @BeforeClass public static void startStub() throws Exception {
    dir = Files.createTempDirectory("hotel");
    try (Stream<Path> files = Files.walk(Path.of("stubs"))) {
      // Files.walk lists each directory before its contents, so a directory is created before its
      // files are copied into it. The root maps to dir itself, which already exists, hence
      // REPLACE_EXISTING.
      for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, dir.resolve(Path.of("stubs").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
    }
    // Runs the server source with the running JVM's own java binary. Output and errors both go to
    // stub.log, which the start-up wait and the request-key test read.
    stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/stubs/json.jar", "stubs/HotelServer.java", "18080", dir.resolve("room.json").toString())
      .redirectErrorStream(true).redirectOutput(dir.resolve("stub.log").toFile()).start();
    // Checks the log up to 300 times, 100 ms apart, about 30 s in all. If the start line never
    // shows, setup carries on without failing.
    for (int i = 0; i < 300 && !Files.readString(dir.resolve("stub.log")).contains("stand-in on"); i++) Thread.sleep(100);
  }
  @AfterClass public static void stopStub() { stub.destroy(); }

  /**
   * Tests rewrite room.json while the server process keeps running, so each one starts from the
   * original.
   */
  @Before public void freshRoom() throws Exception { Files.copy(Path.of("stubs/room.json"), dir.resolve("room.json"), StandardCopyOption.REPLACE_EXISTING); }

  /**
   * Reads the exact file the server answers from; room(content) below overwrites it.
   */
  static JSONObject room() throws Exception { return new JSONObject(Files.readString(dir.resolve("room.json"))); }
  static void room(JSONObject content) throws Exception { Files.writeString(dir.resolve("room.json"), content.toString()); }

  /** Opens the pairing link as the phone does, once signed in. */
  static int phoneOpens(String url) throws Exception { return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode(); }

  /** Pairs a new TV with the stand-in's room, as a guest's TV would be, and waits for the welcome. */
  void pair() throws Exception {
    // The server extra points the app at the local server.
    start(new Intent(Intent.ACTION_MAIN).putExtra("server", SERVER));
    press("Connect this TV");
    waitFor("Connect this screen");
    // The "?" default keeps the check from passing when no code was saved.
    assertTrue(screen(), screen().contains("Code  " + prefs().getString("code", "?") + "\n\n" + SERVER));
    // The request carries the code the screen shows, as the guest's phone would. The test then
    // waits for a poll to bring up the welcome.
    assertEquals(200, phoneOpens(SERVER + "/pair?code=" + prefs().getString("code", "")));
    waitFor("Welcome, Luka Test");
  }

  @Test public void pairingShowsTheCodeThenThePairedRoomsWelcome() throws Exception {
    pair();
    assertTrue(screen(), screen().contains("Hotel Arvelo  ·  312"));
  }

  @Test public void settingsOpenedWhilePairingWaitsStaysThroughPolls() {
    start(new Intent(Intent.ACTION_MAIN).putExtra("server", SERVER));
    press("Connect this TV");
    waitFor("Connect this screen");
    press("Settings / offline demo");
    // Waits 12 s of real time while waitUntil keeps advancing the main looper, so polls run.
    // Settings must still be on screen afterwards.
    long end = SystemClock.uptimeMillis() + 12000;
    waitUntil("polled twice", () -> SystemClock.uptimeMillis() > end);
    assertTrue(screen(), screen().contains("Test settings & diagnostics"));
  }

  /**
   * The first request succeeds. With services emptied the second goes unconfirmed, and its saved
   * key must appear in the retry that stub.log records.
   */
  @Test public void sendRequestConfirmsAndReusesTheKeyOfAnUnconfirmedRetry() throws Exception {
    pair(); press("Press OK to continue"); press("Room service");
    press("Fresh towels");
    press("Send request");
    waitFor("Norvik reference: HK-");
    room(room().put("services", new JSONArray()));
    press("Fresh towels");
    press("Send request");
    waitFor("Not confirmed");
    String key = prefs().getString("requestKey", "");
    // Restores from stubs/, because the copy in dir was rewritten just above.
    room(new JSONObject(Files.readString(Path.of("stubs/room.json"))));
    press("Fresh towels");
    press("Send request");
    waitFor("Sent to housekeeping");
    assertTrue(Files.readString(dir.resolve("stub.log")).contains("\"key\":\"" + key + "\""));
  }

  @Test public void goodUrlInTheDialogConnectsAndAsksForACode() {
    start(); press("Press OK to continue"); press("Settings"); press("Connect / change server");
    ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(SERVER + "/");
    press("Connect");
    waitFor("Connect this screen");
    assertEquals(SERVER, prefs().getString("server", ""));
    assertTrue(screen(), screen().contains("Code  " + prefs().getString("code", "?")));
  }

  @Test public void serverExtraResetsThePairingOnlyWhenTheUrlChanges() throws Exception {
    pair(); String token = prefs().getString("token", "");
    // A trailing slash normalises to the same URL, so the pairing token survives. A different URL
    // clears it and saves the new server.
    activity.onNewIntent(new Intent().putExtra("server", SERVER + "/")); idle();
    assertEquals(token, prefs().getString("token", ""));
    activity.onNewIntent(new Intent().putExtra("server", "https://hotel-screen.example")); idle();
    assertEquals("", prefs().getString("token", ""));
    assertEquals("https://hotel-screen.example", prefs().getString("server", ""));
  }

  @Test public void pollingRedrawsNewVersionsAndClearsAnEndedStay() throws Exception {
    pair(); press("Press OK to continue");
    room(room().put("version", 2).put("tagline", "Breakfast moved to the garden."));
    waitFor("Breakfast moved to the garden.");
    // A checkout time of 1 ms after the epoch is already past.
    room(room().put("checkoutAt", 1));
    waitFor("Make yourself at home");
  }

  @Test public void pollingKeepsTheSavedRoomOfflineAndARevokedTokenOpensSettings() throws Exception {
    pair(); press("Press OK to continue");
    // Nothing in the test listens on port 9, so polls fail while the saved room stays on screen.
    prefs().edit().putString("server", "http://127.0.0.1:9").apply();
    start();
    assertTrue(screen(), screen().contains("Enjoy your stay, Luka Test"));
    waitFor("Offline · ");
    // A token the server does not know must open settings and clear the saved token.
    prefs().edit().putString("server", SERVER).putString("token", "revoked").apply();
    waitFor("Test settings & diagnostics");
    assertEquals("", prefs().getString("token", ""));
  }

  @Test public void updateCheckOffersANewerReleaseOnly() throws Exception {
    start(); press("Press OK to continue"); press("Settings"); press("Check for app update");
    waitFor("New app version: 0.5.0");
    // The second check reads this rewritten file and must report that no update is available.
    Files.writeString(dir.resolve("www/release.json"), "{\"packageName\":\"hr.garrolin.roomlab\",\"versionCode\":5}");
    press("Back to settings"); press("Check for app update");
    waitFor("App is up to date");
  }

  @Test public void homeBackgroundIsTheServersImage() {
    start();
    // The hero image is the first child of the content root's first child.
    ImageView hero = (ImageView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    waitUntil("set the hero image", () -> hero.getDrawable() != null);
    // The tag holds the full URL that RemoteImages.load resolved.
    assertEquals("https://hotel-screen.example/images/terrace.jpg", hero.getTag());
  }

  @Test public void callTurnsAnErrorStatusIntoAFailure() throws Exception {
    // The AssertionError is not caught by the Failure handler, so a normal return fails the test.
    try { Api.call(SERVER, "/api/device/config", "nobody", "nothing", null); throw new AssertionError("no failure"); }
    catch (Api.Failure failure) { assertEquals(401, failure.status); assertEquals("Unknown device or token", failure.getMessage()); }
  }
}
