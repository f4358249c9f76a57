/*
 * Drives MainActivity under Robolectric with no server at all. A fresh start runs the offline
 * demo, while startSaved first seeds shared preferences with a saved room and an empty server.
 * Each test presses buttons by label through ScreenDriver, then checks screen text, the dialog on
 * top, started intents or package-manager state. Time passes by advancing the main looper's clock
 * rather than by waiting.
 */
package hr.garrolin.roomlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The jobs that run without the hotel server. */
@RunWith(RobolectricTestRunner.class)
public class RoomLabTest extends ScreenDriver {
  /** A room saved by an earlier poll; no server is set, so nothing is fetched. */
  void startSaved() {
    // validUntil is the largest long, so no clock is ever past it. The udp channel and the http
    // service link feed the tests that expect those to be refused.
    prefs().edit().putBoolean("cloudV2", true).putBoolean("demo", false).putString("server", "").putString("token", "t")
      .putString("config", "{\"hotel\":\"Hotel Arvelo\",\"room\":\"7\",\"validUntil\":" + Long.MAX_VALUE
        + ",\"channels\":[{\"name\":\"Lobby\",\"url\":\"https://streams.example/lobby.m3u8\"},{\"name\":\"Multicast\",\"url\":\"udp://streams.example/1\"}]"
        + ",\"wifi\":{\"ssid\":\"Arvelo Guest\",\"password\":\"welcome\"}"
        + ",\"services\":[{\"kind\":\"experiences\",\"title\":\"Boat trip\",\"action\":\"qr\",\"url\":\"http://boats.example/book\"}]}").apply();
    // start() closes the earlier activity first, so one test can call start() and then
    // startSaved().
    start();
  }

  @Test public void firstStartShowsTheDemoWelcomeThenHome() {
    start();
    // The first start must save the default server URL.
    assertEquals("https://hotel-screen.example", prefs().getString("server", ""));
    assertTrue(screen(), screen().contains("Welcome, Mia Horvat"));
    press("Press OK to continue");
    assertTrue(screen(), screen().contains("Enjoy your stay, Mia Horvat"));
  }

  @Test public void demoPromotionsRotate() {
    start(); press("Press OK to continue");
    assertTrue(screen(), screen().contains("01 / 02  ·  ARVELO MOMENTS\nBreakfast on the terrace"));
    assertTrue(screen(), screen().contains("OFFLINE DEMO"));
    // Moves the looper's clock 7 s ahead without real waiting, after which the second promotion
    // must show.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertTrue(screen(), screen().contains("02 / 02  ·  ARVELO MOMENTS\nEvening at the spa"));
  }

  @Test public void backOnTheWelcomeMarksTheStayWelcomed() {
    // Back on the welcome must store the demo stay's id. The restart must then go straight to
    // home.
    start(); activity.onBackPressed(); idle();
    assertEquals("offline-demo", prefs().getString("welcomedStay", ""));
    start();
    assertTrue(screen(), screen().contains("Enjoy your stay, Mia Horvat"));
  }

  @Test public void homeMenuHasSixIconTilesAndTheBannerOpensItsTarget() {
    start(); press("Press OK to continue");
    // All six tiles share one LinearLayout, found as the Live TV tile's parent.
    LinearLayout grid = (LinearLayout) button("Live TV").getParent();
    String[] tiles = {"Live TV", "Room service", "Experiences", "Wellness", "Hotel guide", "Connect"};
    assertEquals(tiles.length, grid.getChildCount());
    for (int i = 0; i < tiles.length; i++) {
      assertEquals(tiles[i], ((Button) grid.getChildAt(i)).getText().toString());
      // Index 1 of the compound drawables is the top one, so each icon sits above its label.
      assertTrue(((Button) grid.getChildAt(i)).getCompoundDrawables()[1] instanceof MenuIcon);
    }
    // press falls back to a prefix match, so the counter text selects the banner button.
    press("01 / 02");
    assertTrue(screen(), screen().contains("Served daily from 7:00 to 10:30 on the terrace."));
  }

  @Test public void liveTvOpensThePlayerForHttpStreamsOnly() {
    startSaved(); press("Live TV"); press("Lobby");
    // Pops the intent that pressing Lobby started.
    Intent play = shadowOf(activity).getNextStartedActivity();
    assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("https://streams.example/lobby.m3u8", play.getStringExtra("url"));
    assertEquals("Lobby", play.getStringExtra("name"));
    press("Multicast");
    // The udp channel must bring up an error dialog instead of starting the player.
    assertTrue(dialog(), dialog().startsWith("Invalid stream"));
  }

  @Test public void playerPlaysTheChannelAndClosesOnAnError() {
    startSaved(); press("Live TV"); press("Lobby");
    // Builds the player from the intent MainActivity started, so it sees exactly the extras that
    // were passed.
    PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    // The content root's first child is the FrameLayout the player set as its content.
    ViewGroup frame = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    ShadowVideoView video = shadowOf((VideoView) frame.getChildAt(0));
    assertEquals("https://streams.example/lobby.m3u8", video.getVideoURIString());
    assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    assertTrue(screen(frame).contains("Lobby"));
    // Calling the listener directly stands for a playback error. The activity must then be
    // finishing and a toast must have been shown.
    video.getOnErrorListener().onError(null, 1, 0);
    assertTrue(player.isFinishing());
    assertNotNull(ShadowToast.getTextOfLatestToast());
  }

  @Test public void demoServicesOfferQrCodesButSendNoRequest() {
    start(); press("Press OK to continue"); press("Room service");
    press("Fresh towels");
    // Without a paired TV, a service opens a dialog that offers a phone link instead of sending.
    assertTrue(dialog(), dialog().startsWith("Connect this TV first"));
    press("Request towels on your phone");
    assertTrue(screen(), screen().contains("Fresh towels\nContinue on your phone"));
    press("Back"); press("Order dinner");
    assertTrue(screen(), screen().contains("Order dinner\nContinue on your phone"));
  }

  @Test public void guideOpensItemsWithTheirActionsAndWifi() {
    start(); press("Press OK to continue"); press("Hotel guide");
    press("Breakfast");
    assertTrue(screen(), screen().contains("Served daily from 7:00 to 10:30 on the terrace."));
    // City map leads to an item whose action hands over to the phone through a QR page.
    press("Back to guide"); press("City map"); press("Open the map on your phone");
    assertTrue(screen(), screen().contains("Open the map on your phone\nContinue on your phone"));
    press("Back"); press("Back to guide"); press("Wi-Fi");
    assertNotNull(button("Connect to guest Wi-Fi"));
  }

  @Test public void connectShowsTheWifiQrOrItsNotConfiguredPage() {
    start(); press("Press OK to continue"); press("Connect"); press("Connect to guest Wi-Fi");
    // The demo has no Wi-Fi set, so the not-configured page shows. The saved room below has a
    // Wi-Fi network, so its QR page names it.
    assertTrue(screen(), screen().contains("The guest network has not been configured yet."));
    press("Back"); press("Cast from your phone");
    assertTrue(screen(), screen().contains("Try your existing casting receiver"));
    startSaved(); press("Connect"); press("Connect to guest Wi-Fi");
    assertTrue(screen(), screen().contains("Network: Arvelo Guest"));
  }

  @Test public void linkQrRefusesLinksThatAreNotHttps() {
    startSaved(); press("Experiences"); press("Boat trip");
    // The boat link is http, so a dialog refuses it and the screen stays on the tours list.
    assertTrue(dialog(), dialog().startsWith("Link unavailable"));
    assertTrue(screen(), screen().contains("Explore & book tours"));
  }

  @Test public void badServerUrlMarksTheField() {
    start(); press("Press OK to continue"); press("Settings"); press("Connect / change server");
    // The dialog's view is the EditText itself.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); EditText input = (EditText) shadowOf(dialog).getView();
    input.setText("ftp://hotel-screen.example");
    press("Connect");
    // ftp fails Api.serverUrl, so the field is marked, the dialog stays open and the saved server
    // is unchanged.
    assertNotNull(input.getError());
    assertTrue(dialog.isShowing());
    assertEquals("https://hotel-screen.example", prefs().getString("server", ""));
  }

  @Test public void settingsShowsTheLastRemoteKey() {
    start(); press("Press OK to continue");
    // Dispatched to the activity before settings opens. The second key, sent while settings is
    // shown, proves the line updates in place.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    press("Settings");
    assertTrue(screen(), screen().contains("Remote: " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_DPAD_DOWN) + " · "));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    assertTrue(screen(), screen().contains("Remote: " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_DPAD_UP) + " · "));
  }

  @Test public void optionalHomeIsEnabledAndPinnedForADeviceOwner() {
    ComponentName home = new ComponentName("hr.garrolin.roomlab", "hr.garrolin.roomlab.HomeActivity");
    start(); press("Press OK to continue"); press("Settings");
    PackageManager packages = activity.getPackageManager();
    press("Enable Room Lab as optional Home");
    // Without a device owner, enabling the component must be followed by opening the system Home
    // settings.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(home));
    assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    // With LabAdmin as device owner, the same press must pin HomeActivity and report it in a
    // dialog.
    shadowOf(activity.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(activity, LabAdmin.class));
    press("Back to menu"); press("Settings"); press("Enable Room Lab as optional Home");
    List<ComponentName> pinned = new ArrayList<>();
    // Collects every persistent preferred activity this package set; it must be HomeActivity
    // alone.
    shadowOf(packages).getPersistentPreferredActivities(new ArrayList<IntentFilter>(), pinned, "hr.garrolin.roomlab");
    assertEquals(List.of(home), pinned);
    assertTrue(dialog(), dialog().startsWith("Managed Home set"));
    press("Disable Room Lab Home / recovery");
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(home));
  }

  @Test public void androidSettingsOpen() {
    start(); press("Press OK to continue"); press("Settings"); press("Open Android settings");
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test public void backReturnsToTheOpenerThenHomeThenAsksToLeave() {
    start(); press("Press OK to continue"); press("Hotel guide"); press("City map"); press("Open the map on your phone");
    // Each Back steps up one level: QR page, item list, guide, home, then the leave dialog.
    activity.onBackPressed();
    assertTrue(screen(), screen().contains("Around the hotel"));
    activity.onBackPressed();
    assertTrue(screen(), screen().contains("Your hotel guide"));
    activity.onBackPressed();
    assertTrue(screen(), screen().contains("EXPLORE YOUR STAY"));
    activity.onBackPressed();
    assertTrue(dialog(), dialog().startsWith("Leave Room Lab?"));
    press("Leave");
    assertTrue(activity.isFinishing());
  }

  @Test public void bootBroadcastTimeIsShownInSettings() {
    start(); press("Press OK to continue"); press("Settings");
    assertTrue(screen(), screen().contains("Boot broadcast: Not recorded"));
    // idle lets the broadcast be delivered before settings is reopened to read the time.
    activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); idle();
    press("Back to menu"); press("Settings");
    assertFalse(screen(), screen().contains("Boot broadcast: Not recorded"));
    // lastBoot must hold a positive timestamp.
    assertTrue(prefs().getLong("lastBoot", 0) > 0);
  }
}
