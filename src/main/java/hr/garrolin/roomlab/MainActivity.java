/*
 * Runs a full-screen TV activity that builds every screen in code and fills them from one JSON
 * configuration object. That object comes from a bundled demo asset or from a paired server. A
 * repeating poll on the main handler calls sync, which fetches the configuration on a single
 * background thread and posts the answer back to the main thread. There, a generation counter
 * throws away answers to calls started before the connection was reset. Pairing credentials, the
 * welcomed stay and pending request keys live in SharedPreferences. Screens draw through page,
 * which records the screen name that refresh, focus and Back handling use.
 */
package hr.garrolin.roomlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Background results are posted through this main-looper handler, so fields and views are
   * changed on the main thread; the poll and promotion timers also run here.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs sync, pairing, request and update calls one at a time in submission
   * order; onDestroy interrupts it with shutdownNow.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private RemoteImages pictures;
  /**
   * These remember which guide item or service kind is open, so refreshContent can rebuild that
   * same screen after a configuration version change.
   */
  private String activeGuide = "", activeService = "";
  private SharedPreferences prefs;
  /**
   * Holds the current room configuration; it is replaced as a whole by loadConfig and by each
   * successful sync, and emptied by resetConnection and by pairing resets.
   */
  private JSONObject config = new JSONObject();
  /**
   * screen is set by page and read by sync, refreshContent and onBackPressed; status is the footer
   * text; key is the last remote key shown on the settings screen.
   */
  private String screen = "", status = "Offline demo", key = "No remote key yet";
  /**
   * polling allows one outstanding sync or pairing call at a time; generation is bumped on every
   * connection change so late replies are dropped; promoIndex only grows and is used modulo the
   * promotion count; failures drives the poll backoff.
   */
  private boolean resumed = false, polling = false; private int generation = 0; private int promoIndex = 0, failures = 0;
  private long lastSync = 0; private LinearLayout root, body;
  private TextView footer, promo, diagnosticKey; private ImageView promoImage;
  /**
   * qrBack is the action Back runs on the QR screen; firstMenuTile is the Live TV tile, which
   * takes focus on a paired home screen.
   */
  private Runnable qrBack; private Button firstMenuTile;

  /**
   * The poll reschedules itself even when sync returns early, so the loop keeps running while the
   * activity is resumed.
   */
  private final Runnable pollTick = new Runnable() { @Override public void run() {
    // The delay grows with consecutive failures, up to 30 s: 0 failures gives 5 s, 2 give 15 s,
    // and 5 (the cap set in sync) give 6 × 5000 = 30000 ms.
    sync(); handler.postDelayed(this, Math.min(30000, (failures + 1) * 5000L));
  } };
  /**
   * Advances the promotion banner every 7 s. promo is non-null only on a home screen that has
   * promotions, so the index stops moving on other screens.
   */
  private final Runnable promoTick = new Runnable() { @Override public void run() {
    if (promo != null) { promoIndex++; updatePromotion(); }
    handler.postDelayed(this, 7000);
  } };

  /**
   * On first launch, sets the default server and demo mode. It then applies any server passed in
   * the launch intent, loads the configuration and shows home.
   */
  @Override public void onCreate(Bundle b) {
    super.onCreate(b); pictures = new RemoteImages(this);
    prefs = getSharedPreferences("lab", MODE_PRIVATE);
    // The flag is written right after the reset, so this block runs only while the preference file
    // lacks it, and later launches keep the server and pairing.
    if (!prefs.getBoolean("cloudV2", false)) {
      resetConnection("https://hotel-screen.example");
      prefs.edit().putBoolean("cloudV2", true).putBoolean("demo", true).apply();
    }
    // Immersive sticky mode hides the status and navigation bars; a swipe shows them briefly
    // before they hide again.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    acceptServerIntent(getIntent());
    loadConfig(); home(false);
  }
  /**
   * setIntent makes getIntent return this newer intent; its server extra is applied and the home
   * screen is rebuilt from the reloaded configuration.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent); setIntent(intent); acceptServerIntent(intent); loadConfig(); home(false);
  }
  /**
   * Takes an optional server extra, normalised by Api.serverUrl. The connection is reset only when
   * the address differs, so sending the same server keeps the existing pairing.
   */
  private void acceptServerIntent(Intent intent) {
    String server = intent.getStringExtra("server");
    if (server == null) return;
    try {
      String clean = Api.serverUrl(server);
      if (!clean.equals(prefs.getString("server", ""))) resetConnection(clean);
      // Any accepted server extra leaves demo mode, even when the address is unchanged.
      prefs.edit().putBoolean("demo", false).apply();
    } catch (Exception error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); }
  }
  /**
   * Clearing the callbacks before posting stops a second resume from starting a duplicate chain;
   * the poll starts at once and the promotion rotation starts after 7 s.
   */
  @Override public void onResume() {
    super.onResume(); resumed = true;
    handler.removeCallbacks(pollTick); handler.post(pollTick);
    handler.removeCallbacks(promoTick); handler.postDelayed(promoTick, 7000);
  }
  /**
   * Network calls already in flight still finish, but their handlers redraw screens only while
   * resumed is true.
   */
  @Override public void onPause() {
    super.onPause(); resumed = false;
    handler.removeCallbacks(pollTick); handler.removeCallbacks(promoTick);
  }
  /**
   * Pending ticks and posted results are removed before the executor is interrupted; results
   * posted later still check isDestroyed before touching views.
   */
  @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); io.shutdownNow(); pictures.close(); super.onDestroy(); }

  /**
   * With no saved flag, the app counts as being in demo mode.
   */
  private boolean demo() { return prefs.getBoolean("demo", true); }
  /**
   * In demo mode, reads the bundled template and stamps it with a fixed stay id and a 24-hour
   * (86400000 ms) checkout and validity. Otherwise it restores the last configuration saved by
   * sync. Any failure, such as a missing asset or bad JSON, leaves an empty configuration.
   */
  private void loadConfig() {
    try {
      if (demo()) try (InputStream in = getAssets().open("demo-template.json")) {
        // Copies the asset in 4096-byte chunks until read returns -1, then decodes the whole
        // buffer as UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int read;
        while ((read = in.read(b)) != -1) out.write(b, 0, read);
        config = new JSONObject(out.toString("UTF-8")).put("stayId", "offline-demo")
          .put("checkoutAt", System.currentTimeMillis() + 86400000L)
          .put("validUntil", System.currentTimeMillis() + 86400000L);
      }
      else config = new JSONObject(prefs.getString("config", "{}"));
    } catch (Exception error) { config = new JSONObject(); }
    expireGuest();
  }
  /**
   * Clears guest and stayId once the stay has ended; demo data is never expired. A missing
   * validUntil reads as 0, so now ≥ 0 always holds and the guest is cleared. A server
   * configuration therefore needs a future validUntil for a guest name to show. checkoutAt counts
   * only when it is positive.
   */
  private void expireGuest() {
    if (demo()) return; long now = System.currentTimeMillis();
    if (now >= config.optLong("validUntil", 0) || (config.optLong("checkoutAt", 0) > 0 && now >= config.optLong("checkoutAt")))
      try { config.put("guest", ""); config.put("stayId", ""); } catch (Exception ignored) {}
  }
  /**
   * Expiry is checked again on every read, so a stay that ends while a screen is open shows no
   * name at the next redraw.
   */
  private String guest() { expireGuest(); return config.optString("guest", ""); }
  /**
   * Bumping generation makes any in-flight sync, pairing or request reply be ignored. The saved
   * credentials, configuration and pending request key belong to the old server and are cleared
   * with it.
   */
  private void resetConnection(String url) {
    generation++;
    prefs.edit().putString("server", url).remove("id").remove("token").remove("code").remove("expiresAt")
      .remove("config").remove("requestKey").remove("requestItem").apply();
    config = new JSONObject(); status = "Connecting…";
  }

  /**
   * Runs on each poll tick and on demand. It first expires the stay locally, then either reports
   * demo or unpaired state, or fetches the device configuration in the background.
   */
  private void sync() {
    String before = config.optString("stayId"); expireGuest();
    // If the expiry check just cleared the stay, the visible screen is rebuilt as home so a
    // departed guest's name disappears.
    if (!before.equals(config.optString("stayId")) && resumed) home(false);
    // Demo mode never contacts the server, so the poll only refreshes the footer.
    if (demo()) { status = "OFFLINE DEMO · invented guest · no requests sent"; updateFooter(); return; }
    // Skips while another call is outstanding. This includes a pairing request, which also sets
    // polling.
    if (polling || prefs.getString("server", "").isEmpty()) return;
    if (prefs.getString("token", "").isEmpty()) { status = "Not paired · open Settings → Connect / pair"; updateFooter(); return; }
    // The generation is captured now and compared when the reply arrives, so a reply from before a
    // reset or a new pairing is thrown away.
    polling = true; final int epoch = generation;
    String server = prefs.getString("server", ""), id = prefs.getString("id", ""), token = prefs.getString("token", "");
    io.execute(() -> {
      try {
        JSONObject incoming = Api.call(server, "/api/device/config", id, token, null);
        handler.post(() -> {
          polling = false;
          // polling is cleared before the stale check so the next tick can run even when this
          // reply is dropped.
          if (epoch != generation || isDestroyed()) return;
          failures = 0; lastSync = System.currentTimeMillis();
          // An unpaired answer opens the pairing screen only over home, so the QR is not rebuilt
          // every 5 s and a screen the user opened, such as settings, stays.
          if (!incoming.optBoolean("paired")) { status = "Waiting for phone pairing"; if (resumed && screen.equals("home")) pairing(); updateFooter(); return; }
          // The old stay id and version are kept before config is replaced, so the code below can
          // tell a new guest and a content change apart.
          String previousGuest = config.optString("stayId"); int previousVersion = config.optInt("version", -1);
          // The configuration is saved so loadConfig can restore it after a restart; expiry is
          // then applied to the fresh data.
          config = incoming; prefs.edit().putString("config", incoming.toString()).apply(); expireGuest();
          status = "Connected · Room " + config.optString("room");
          // A guest counts as arrived while their stayId differs from welcomedStay, which is
          // written only when the welcome screen is dismissed.
          boolean arrived = !guest().isEmpty() && !config.optString("stayId").equals(prefs.getString("welcomedStay", ""));
          // A stay change drops the pending request key, so the next guest never reuses the
          // previous stay's key.
          if (!previousGuest.equals(config.optString("stayId"))) prefs.edit().remove("requestKey").remove("requestItem").apply();
          if (resumed) {
            // Shows welcome for a new arrival when on home or pairing, or whenever the stay
            // changed. For the same stay outside pairing, it redraws only on a version change, so
            // version 3 → 4 on the channels screen rebuilds channels. Any other case returns home.
            if (arrived && (screen.equals("home") || screen.equals("pair") || !previousGuest.equals(config.optString("stayId")))) welcome();
            else if (previousGuest.equals(config.optString("stayId")) && !screen.equals("pair")) { if (previousVersion != incoming.optInt("version")) refreshContent(); }
            else home(false);
            updateFooter();
          }
        });
      } catch (Exception error) {
        handler.post(() -> {
          polling = false;
          // failures is capped at 5, which keeps the poll interval at no more than 30 s.
          if (epoch != generation || isDestroyed()) return; failures = Math.min(failures + 1, 5);
          // 401 or 410 ends the pairing. The token, configuration and code are dropped, so the
          // next tick reports the TV as unpaired; the server and device id are kept.
          if (error instanceof Api.Failure && (((Api.Failure)error).status == 401 || ((Api.Failure)error).status == 410)) {
            status = "Pairing expired or revoked · request a new code in Settings";
            prefs.edit().remove("token").remove("config").remove("code").remove("expiresAt").apply();
            config = new JSONObject(); if (resumed) settingsScreen();
          } else status = "Offline · " + (error.getMessage() == null ? "connection failed" : error.getMessage());
          updateFooter();
        });
      }
    });
  }

  /**
   * Converts dp to pixels, rounding to the nearest pixel: 31 dp at density 1.5 gives 46.5 + 0.5 =
   * 47.
   */
  private int dp(float n) { return (int)(n * getResources().getDisplayMetrics().density + .5f); }
  /**
   * The size is set in scaled pixels, the default unit of setTextSize.
   */
  private TextView text(String value, int size, int color) {
    TextView t = new TextView(this); t.setText(value); t.setTextColor(color); t.setTextSize(size); t.setPadding(0, dp(5), 0, dp(5)); return t;
  }
  /**
   * Diagonal two-colour gradient with 12 dp corners; a stroke colour of 0 means no border.
   */
  private GradientDrawable bg(int from, int to, int stroke) {
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{from, to});
    g.setCornerRadius(dp(12)); if (stroke != 0) g.setStroke(dp(3), stroke); return g;
  }
  /**
   * Replaces the whole view tree for a new screen. It records the screen name and drops references
   * to the previous screen's promotion and diagnostic views, so the timers and key handler stop
   * updating them. body and footer point at the new views afterwards, so later addButton and
   * updateFooter calls target this screen.
   */
  private void page(String name, String title, String subtitle) {
    screen = name; promo = null; promoImage = null; diagnosticKey = null;
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(40), dp(22), dp(40), dp(20)); root.setBackgroundColor(Color.TRANSPARENT);
    LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
    TextView brand = text("norvik  /  TV", 14, 0xffe7d7b4);
    header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    header.addView(text(config.optString("hotel", "Independent test") + "  ·  " + config.optString("room", "Not paired"), 14, 0xffc4d5da));
    root.addView(header);
    // The small Settings button appears only in the home header; other screens reach settings
    // through their own buttons.
    if (name.equals("home")) {
      Button settings = button("Settings", this::settingsScreen); settings.setTextSize(12); settings.setMinHeight(0); settings.setMinimumHeight(0); settings.setPadding(dp(10), dp(4), dp(10), dp(4));
      LinearLayout.LayoutParams settingsLp = new LinearLayout.LayoutParams(dp(78), dp(32)); settingsLp.setMargins(dp(18), 0, 0, 0); header.addView(settings, settingsLp);
    }
    root.addView(text(title, 34, 0xffffffff));
    if (!subtitle.isEmpty()) root.addView(text(subtitle, 15, 0xffbed1d7));
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.setClipToPadding(false);
    body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(3), dp(8), dp(3), dp(8)); scroll.addView(body);
    // Weight 1 with zero height lets the scrolling body take all the height left between the title
    // and the footer.
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    footer = text("", 12, 0xffa8c4ce); root.addView(footer);
    FrameLayout screenFrame = new FrameLayout(this); screenFrame.setBackgroundColor(0xff102b35);
    ImageView heroImage = new ImageView(this); heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP); screenFrame.addView(heroImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The shade is more opaque on the left (alpha e8) than on the right (alpha b0), darkening the
    // photo behind the text.
    View photoShade = new View(this); photoShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xe809202a, 0xb009202a})); screenFrame.addView(photoShade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    screenFrame.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(screenFrame); updateFooter();
    // The hero image loads from the saved server, or the default one, using the configured path or
    // a default path.
    pictures.load(heroImage, prefs.getString("server", "https://hotel-screen.example"), config.optString("heroImage", "/images/terrace.jpg"), true);
  }
  /**
   * Null only before the first page call; status is shown together with the version label.
   */
  private void updateFooter() { if (footer != null) footer.setText(status + "  ·  Back: menu  ·  Room Lab 0.4.0-dev"); }
  /**
   * Builds a remote-friendly button. A touch-down requests focus, so touch and remote share the
   * focused style, and the listener returns false so the click still fires. The focus listener
   * swaps text and background colours.
   */
  private Button button(String label, Runnable action) {
    Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(17); b.setTextColor(0xffffffff);
    b.setMinHeight(dp(52)); b.setPadding(dp(18), dp(10), dp(18), dp(10)); b.setFocusable(true); b.setFocusableInTouchMode(true);
    b.setOnTouchListener((view, event) -> { if (event.getAction() == MotionEvent.ACTION_DOWN) view.requestFocus(); return false; });
    b.setBackground(bg(0xff284853, 0xff1a343f, 0xff365762));
    b.setOnFocusChangeListener((view, focused) -> { b.setTextColor(focused ? 0xff092c34 : 0xffffffff); b.setBackground(bg(focused ? 0xffa6e6cd : 0xff284853, focused ? 0xff7dc3b7 : 0xff1a343f, focused ? 0xffffd593 : 0xff365762)); });
    b.setOnClickListener((view) -> action.run()); return b;
  }
  /**
   * Adds a full-width button to the current body, with 5 dp vertical margins.
   */
  private void addButton(String label, Runnable action) {
    Button b = button(label, action); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(dp(3),dp(5),dp(3),dp(5)); body.addView(b, lp);
  }
  /**
   * Adds equal-width 66 dp buttons in one row. actions is indexed by the labels length, so it must
   * have at least as many entries.
   */
  private void row(String[] labels, Runnable[] actions) {
    LinearLayout row = new LinearLayout(this);
    for (int i = 0; i < labels.length; i++) {
      Button b = button(labels[i], actions[i]); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(66), 1);
      lp.setMargins(dp(4), dp(5), dp(4), dp(5)); row.addView(b, lp);
    }
    body.addView(row);
  }
  /**
   * Posted so the search runs after the new views are attached; it focuses the first focusable
   * view in forward order.
   */
  private void focusFirst() { body.post(() -> { ArrayList<View> views = body.getFocusables(View.FOCUS_FORWARD); if (!views.isEmpty()) views.get(0).requestFocus(); }); }

  /**
   * Returns to the main menu, unless a welcome is forced or the current stay has not been welcomed
   * yet, in which case welcome is shown instead.
   */
  private void home(boolean forceWelcome) {
    expireGuest();
    if (forceWelcome || (!guest().isEmpty() && !config.optString("stayId").equals(prefs.getString("welcomedStay", ""))))
      { welcome(); return; }
    page("home", guest().isEmpty() ? "Make yourself at home" : "Enjoy your stay, " + guest(), config.optString("tagline", "Choose with your remote."));
    // The connect button appears in demo mode or while unpaired. Its label and action depend on
    // whether a token exists.
    if (demo() || prefs.getString("token", "").isEmpty())
      addButton(prefs.getString("token", "").isEmpty() ? "Connect this TV · scan QR code" : "Return to connected TV", () -> {
        if (prefs.getString("token", "").isEmpty()) startPair();
        else { prefs.edit().putBoolean("demo", false).apply(); loadConfig(); home(false); sync(); }
      });
    // The banner is built only when the configuration lists at least one promotion.
    JSONArray campaigns = config.optJSONArray("promotions");
    if (campaigns != null && campaigns.length() > 0) {
      FrameLayout banner = new FrameLayout(this); banner.setBackgroundColor(0xff17363f);
      promoImage = new ImageView(this); promoImage.setScaleType(ImageView.ScaleType.CENTER_CROP); banner.addView(promoImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // The campaign is looked up at click time, so the button follows the rotation; a missing
      // target opens the guide list.
      Button action = button("", () -> { JSONObject campaign = currentPromotion(); if (campaign != null) openTarget(campaign.optString("target", "info")); });
      action.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); action.setTextSize(20); action.setPadding(dp(28),dp(20),dp(28),dp(20));
      action.setBackground(bg(0xc009202a, 0x7009202a, 0)); action.setOnFocusChangeListener((view, focused) -> action.setBackground(bg(0xc009202a, 0x7009202a, focused ? 0xffffd593 : 0)));
      promo = action; banner.addView(action, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      body.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(165)));
      updatePromotion();
    }
    TextView menuTitle = text("EXPLORE YOUR STAY", 11, 0xffe7d7b4); menuTitle.setPadding(dp(5), dp(16), 0, dp(7)); body.addView(menuTitle);
    menuTiles();
    // An unpaired or demo TV focuses the first focusable view, the connect button; a paired TV
    // focuses the Live TV tile, which menuTiles stores.
    if (demo() || prefs.getString("token", "").isEmpty()) focusFirst(); else firstMenuTile.post(() -> firstMenuTile.requestFocus());
  }
  /**
   * The label, icon and action arrays are read in parallel by index, so they must stay the same
   * length and order.
   */
  private void menuTiles() {
    String[] labels = {"Live TV","Room service","Experiences","Wellness","Hotel guide","Connect"};
    String[] icons = {"tv","service","tours","wellness","guide","connect"};
    Runnable[] actions = {this::channels,()->service("room-service"),()->service("experiences"),()->service("wellness"),this::info,this::connectScreen};
    LinearLayout grid = new LinearLayout(this);
    for (int index = 0; index < labels.length; index++) {
      final String icon = icons[index];
      Button tile = button(labels[index], actions[index]); tile.setTextSize(14); tile.setPadding(dp(8),dp(13),dp(8),dp(10)); tile.setGravity(Gravity.CENTER);
      tile.setCompoundDrawables(null, new MenuIcon(icon, 0xffe9dcc2, dp(31)), null, null); tile.setCompoundDrawablePadding(dp(8));
      tile.setBackground(bg(0xe51b3439, 0xdd11272e, 0));
      // Focus inverts the tile colours and rebuilds the icon in a matching colour, since the icon
      // colour is fixed when the drawable is created.
      tile.setOnFocusChangeListener((v, f) -> { tile.setTextColor(f ? 0xff102a30 : 0xffffffff); tile.setBackground(bg(f ? 0xfff0e4cb : 0xe51b3439, f ? 0xffdfcdab : 0xdd11272e, f ? 0xffffe4ac : 0)); tile.setCompoundDrawables(null, new MenuIcon(icon, f ? 0xff17383d : 0xffe9dcc2, dp(31)), null, null); });
      // Each tile takes an equal share of the row width.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(101), 1); lp.setMargins(dp(4),0,dp(4),0); grid.addView(tile, lp); if(index==0) firstMenuTile=tile;
    }
    body.addView(grid);
  }
  /**
   * Greets the current guest. Pressing OK stores the stay as welcomed, which stops home and sync
   * from showing this screen again for that stay.
   */
  private void welcome() {
    page("welcome", guest().isEmpty() ? "Welcome" : "Welcome, " + guest(), "Your stay, at your fingertips.");
    body.addView(text(config.optString("welcomeText", "Explore the hotel and enjoy your stay."), 23, 0xffe1ecec));
    if (demo() && prefs.getString("token", "").isEmpty()) addButton("Connect this TV · scan QR code", this::startPair);
    addButton("Press OK to continue", () -> { prefs.edit().putString("welcomedStay", config.optString("stayId")).apply(); home(false); });
    focusFirst();
  }
  /**
   * Picks the promotion at promoIndex modulo the count: index 7 with 3 promotions gives 7 % 3 = 1,
   * the second one. It returns null when there are none.
   */
  private JSONObject currentPromotion() { JSONArray a=config.optJSONArray("promotions"); return a==null||a.length()==0?null:a.optJSONObject(promoIndex%a.length()); }
  private void updatePromotion() {
    JSONObject campaign = currentPromotion(); if (campaign==null||promo==null) return; JSONArray a=config.optJSONArray("promotions");
    // The first line is a one-based counter such as "02 / 03". start and bodyStart mark where the
    // title and subtitle begin.
    SpannableStringBuilder content=new SpannableStringBuilder(); content.append(String.format(Locale.US,"%02d / %02d  ·  ARVELO MOMENTS\n",promoIndex%a.length()+1,a.length())); int start=content.length(); content.append(campaign.optString("title")).append("\n"); int bodyStart=content.length(); content.append(campaign.optString("subtitle"));
    // The spans give 12 dp to the counter line, 29 dp bold to the title and 16 dp to the subtitle.
    content.setSpan(new AbsoluteSizeSpan(12,true),0,start,0); content.setSpan(new AbsoluteSizeSpan(29,true),start,bodyStart,0); content.setSpan(new StyleSpan(Typeface.BOLD),start,bodyStart,0); content.setSpan(new AbsoluteSizeSpan(16,true),bodyStart,content.length(),0); promo.setText(content);
    pictures.load(promoImage, prefs.getString("server", "https://hotel-screen.example"), campaign.optString("image"), false);
  }
  /**
   * Maps a promotion target to a screen. "guide:spa" loses its 6-character prefix and opens guide
   * item spa. Any unrecognised target is also tried as a guide id, and guideDetail falls back to
   * the guide list.
   */
  private void openTarget(String target) {
    if (target.startsWith("guide:")) guideDetail(target.substring(6)); else if (target.equals("room-service") || target.equals("wellness") || target.equals("experiences")) service(target); else if (target.equals("connect")) connectScreen(); else if (target.equals("channels")) channels(); else if (target.equals("info")) info(); else guideDetail(target);
  }
  /**
   * Searches the guide array for the matching id. A missing array or an unknown id shows the guide
   * list instead.
   */
  private void guideDetail(String id) {
    JSONArray guide = config.optJSONArray("guide"); if (guide == null) { info(); return; }
    for (int i=0;i<guide.length();i++) { JSONObject item=guide.optJSONObject(i); if(item!=null && id.equals(item.optString("id"))) {
      activeGuide=id; page("guide-detail", item.optString("title"), item.optString("eyebrow"));
      if(!item.optString("image").isEmpty()){ ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); body.addView(image,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(130))); pictures.load(image,prefs.getString("server","https://hotel-screen.example"),item.optString("image"),false); }
      body.addView(text(item.optString("text"),21,0xffffffff));
      // Only the item with id wifi gets the Wi-Fi QR button.
      if (id.equals("wifi")) addButton("Connect to guest Wi-Fi", this::wifiQr);
      JSONArray actions=item.optJSONArray("actions");
      // Each configured action opens a link QR whose Back returns to this same guide item.
      if(actions!=null) for(int j=0;j<actions.length();j++){ JSONObject action=actions.optJSONObject(j); if(action!=null) addButton(action.optString("title"), ()->showLinkQr(action.optString("title"),action.optString("url"),()->guideDetail(id))); }
      addButton("Back to guide",this::info); addButton("Back to menu",()->home(false)); focusFirst(); return;
    } }
    info();
  }
  /**
   * Rebuilds the current screen after a content version change and keeps the user's place. It
   * remembers the focused view's text and the scroll offset, and after layout it refocuses the
   * first view with the same text.
   */
  private void refreshContent() {
    // The parent cast holds because page always puts body inside a ScrollView; the values are read
    // before page replaces body.
    View focused=getCurrentFocus(); String label=focused instanceof TextView?((TextView)focused).getText().toString():""; int scroll=((ScrollView)body.getParent()).getScrollY();
    // Screens not listed, such as QR, pairing, settings and update, are left as they are so a scan
    // or dialog in progress is not interrupted.
    switch(screen){case"home":home(false);break;case"welcome":welcome();break;case"info":info();break;case"guide-detail":guideDetail(activeGuide);break;case"service":service(activeService);break;case"channels":channels();break;case"connect":connectScreen();break;default:return;}
    body.post(()->{ for(View view:body.getFocusables(View.FOCUS_FORWARD)) if(view instanceof TextView&&label.equals(((TextView)view).getText().toString())){view.requestFocus();break;} ((ScrollView)body.getParent()).scrollTo(0,scroll); });
  }
  /**
   * Lists the guide items with a short introduction. Without a guide array, only the info text is
   * shown, in a larger size.
   */
  private void info() {
    page("info", "Your hotel guide", config.optString("hotel", "Hotel information"));
    JSONArray guide=config.optJSONArray("guide");
    if(guide!=null) body.addView(text(config.optString("info",""),17,0xffd4e2e2));
    if (guide != null) for (int i=0;i<guide.length();i++) { JSONObject item=guide.optJSONObject(i); if(item!=null) { final String id=item.optString("id"); addButton(item.optString("title"), ()->guideDetail(id)); } }
    else body.addView(text(config.optString("info","Connect the dev server to add hotel information."),21,0xffffffff));
    addButton("Back to menu", ()->home(false)); focusFirst();
  }
  private void castHelp() {
    page("cast", "Try your existing casting receiver", "Room Lab does not add a Cast or AirPlay receiver.");
    body.addView(text("For this home test, put your phone and Mi Box on the same Wi-Fi.\nOpen a Cast-enabled app and choose the Mi Box if it is available.\n\nReturn here using Home (if Room Lab is your chosen Home) or reopen the app.\nRoom-specific casting and guest-session cleanup need a separate hotel integration.", 19, 0xffffffff));
    addButton("Back to menu", ()->home(false)); focusFirst();
  }
  /**
   * Lists channels from the configuration. A channel opens the player only when its URL has an
   * http or https scheme; a missing URL or any other scheme ends in the invalid-stream alert.
   */
  private void channels() {
    page("channels", "Live TV", "Choose a channel with your remote. OK: watch · Back: return.");
    JSONArray channels = config.optJSONArray("channels");
    if (channels == null || channels.length() == 0) body.addView(text("Add a channel in the TV web panel. Start with a compatible HLS (.m3u8) stream.\nUDP multicast / DRM support is outside this first test.", 21, 0xffffffff));
    else for (int i=0;i<channels.length();i++) { JSONObject c=channels.optJSONObject(i); if(c!=null) addButton(c.optString("name"), ()->{ try { Uri uri=Uri.parse(c.getString("url")); if(!Arrays.asList("http","https").contains(uri.getScheme())) throw new Exception(); startActivity(new Intent(this,PlayerActivity.class).putExtra("url",c.getString("url")).putExtra("name",c.optString("name"))); } catch(Exception error){ alert("Invalid stream", "Configure an HTTP(S) stream in the console."); } }); }
    addButton("Back to menu", ()->home(false)); focusFirst();
  }
  /**
   * Lists the services whose kind matches. Each item's action defaults to test, which sets both
   * the label suffix and what the button does.
   */
  private void service(String kind) {
    activeService=kind;
    String title = kind.equals("wellness") ? "Wellness & spa" : kind.equals("experiences") ? "Explore & book tours" : "At your service";
    page("service", title, "Scan to continue on your phone. Towels can be requested directly from this TV.");
    int count = 0; JSONArray services = config.optJSONArray("services");
    if (services != null) for (int i = 0; i < services.length(); i++) {
      JSONObject item = services.optJSONObject(i); if (item == null || !kind.equals(item.optString("kind"))) continue;
      count++; final String itemTitle=item.optString("title"), mode=item.optString("action","test");
      addButton(itemTitle + (mode.equals("qr") ? "  ·  Scan to continue" : mode.equals("housekeeping") ? "  ·  Housekeeping" : "  ·  Test"), ()->{
        // QR items work without pairing. Test and housekeeping items need a non-demo configuration
        // with a current guest, and they confirm in a dialog before sendRequest.
        if(mode.equals("qr")) showLinkQr(itemTitle,item.optString("url"),()->service(kind));
        else if(!demo() && !guest().isEmpty()) new AlertDialog.Builder(this).setTitle(mode.equals("housekeeping") ? "Request fresh towels?" : "Send test request?").setMessage(mode.equals("housekeeping")?"Send Fresh towels to Norvik housekeeping for room "+config.optString("room")+"?":itemTitle+"\nThis is a test request.").setPositiveButton(mode.equals("housekeeping")?"Send request":"Send test", (dialog,which)->sendRequest(kind,itemTitle)).setNegativeButton("Cancel",null).show();
        else alert("Connect this TV first", "Pair the TV with your room to send a request. You can use QR codes on your phone without TV pairing."); });
      // The phone link keeps only the part of sourceGuide before the first '?', then adds the
      // housekeeping order path.
      if(mode.equals("housekeeping")) addButton("Request towels on your phone", ()->showLinkQr("Fresh towels",config.optString("sourceGuide").split("\\?")[0]+"/order?service=housekeeping&lang=hr",()->service(kind)));
    }
    // count covers only the items of this kind, so a kind with no items shows the placeholder.
    if (count == 0) body.addView(text("No items listed yet. The hotel can add them in the TV panel.", 20, 0xffffffff));
    addButton("Back to menu", ()->home(false)); focusFirst();
  }
  private void connectScreen() {
    page("connect", "Make yourself at home", "Your devices, connected.");
    addButton("Connect to guest Wi-Fi", this::wifiQr); addButton("Cast from your phone", this::castHelp); addButton("Open your mobile hotel guide", ()->showLinkQr("Your hotel guide",config.optString("sourceGuide"),this::connectScreen)); addButton("Settings / setup", this::settingsScreen); addButton("Back to menu",()->home(false)); focusFirst();
  }
  /**
   * Accepts only https links with a host; anything else shows an alert and stays on the current
   * screen. The host is printed under the steps so the guest can check where the code leads.
   */
  private void showLinkQr(String title,String url,Runnable back) {
    Uri uri=Uri.parse(url); if(!"https".equals(uri.getScheme()) || uri.getHost()==null){alert("Link unavailable","The hotel has not configured this link yet.");return;}
    showQr(title,"1. Scan with your phone camera.\n2. Sign in to the hotel guide if asked.\n3. Choose your options and complete the request on your phone.\n\n"+uri.getHost(),url,back);
  }
  /**
   * Shows the guest Wi-Fi QR. Without an SSID, it shows setup instructions instead; security
   * defaults to WPA.
   */
  private void wifiQr() {
    JSONObject wifi = config.optJSONObject("wifi");
    if (wifi == null || wifi.optString("ssid").isEmpty()) {
      page("connect", "Guest Wi-Fi", "The guest network has not been configured yet.");
      body.addView(text("Add your guest Wi-Fi name and password in the TV web panel. A scannable connection code will appear here.\n\nNo demonstration password will be used to connect your phone to a different network.", 20, 0xffffffff));
      addButton("Back", this::connectScreen); focusFirst(); return;
    }
    showQr("Connect to guest Wi-Fi", "Scan with your phone camera and choose Join network.\n\nNetwork: " + wifi.optString("ssid"), QrPayloads.wifi(wifi.optString("ssid"), wifi.optString("password"), wifi.optString("security", "WPA"), wifi.optBoolean("hidden")), this::connectScreen);
  }
  /**
   * Stores the Back action for onBackPressed, then draws the payload as a 600 × 600
   * black-and-white QR image.
   */
  private void showQr(String title, String explanation, String payload, Runnable back) {
    qrBack = back; page("qr", title, "Continue on your phone");
    LinearLayout split = new LinearLayout(this); split.setGravity(Gravity.CENTER_VERTICAL);
    TextView text = text(explanation, 21, 0xffffffff); text.setPadding(dp(10), 0, dp(32), 0);
    split.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ImageView image = new ImageView(this); image.setBackgroundColor(Color.WHITE); image.setPadding(dp(10),dp(10),dp(10),dp(10));
    try {
      BitMatrix matrix = new MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE, 600, 600);
      Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888); int[] pixels=new int[600*600];
      // Pixels are stored row by row at y × 600 + x and written in one setPixels call.
      for(int y=0;y<600;y++)for(int x=0;x<600;x++)pixels[y*600+x]=matrix.get(x,y)?Color.BLACK:Color.WHITE;
      bitmap.setPixels(pixels,0,600,0,0,600,600); image.setImageBitmap(bitmap);
    } catch (Exception error) { alert("Code unavailable", "Check the configured link or Wi-Fi settings."); }
    split.addView(image, new LinearLayout.LayoutParams(dp(225), dp(225))); body.addView(split);
    addButton("Back", back); focusFirst();
  }
  /**
   * Sends a guest request with a key that stays the same across retries. The marker joins stay,
   * kind and item, and a saved key is reused when the marker matches. A new UUID is saved before
   * the call, so a retry of the same item sends the same key, even after a restart.
   */
  private void sendRequest(String kind, String item) {
    String stay=config.optString("stayId"), marker=stay+":"+kind+":"+item;
    String key=marker.equals(prefs.getString("requestItem",""))?prefs.getString("requestKey",""):"";
    if(key.isEmpty()){key=UUID.randomUUID().toString(); prefs.edit().putString("requestItem",marker).putString("requestKey",key).apply();}
    final String requestKey=key; String server=prefs.getString("server",""), id=prefs.getString("id",""), token=prefs.getString("token",""); final int epoch=generation;
    io.execute(()->{
      try {
        JSONObject result=Api.call(server,"/api/device/request",id,token,new JSONObject().put("key",requestKey).put("stayId",stay).put("kind",kind).put("item",item));
        handler.post(()->{
          if(epoch!=generation||isDestroyed())return; String state=result.optString("status"); boolean confirmed=state.equals("sent")||state.equals("test-received");
          // The key is cleared only on a confirmed status, and only if it is still the saved one,
          // so it never erases a key saved later for another item.
          if(confirmed&&requestKey.equals(prefs.getString("requestKey","")))prefs.edit().remove("requestItem").remove("requestKey").apply();
          // Results for a stay that has since changed, or arriving while paused, update the saved
          // key but show nothing.
          if(!resumed||!stay.equals(config.optString("stayId")))return;
          if(state.equals("sent"))alert("Sent to housekeeping","Fresh towels requested for room "+config.optString("room")+".\nNorvik reference: "+result.optString("reference"));
          else if(state.equals("test-received"))alert("Test received","Reference: "+result.optString("id")+"\nVisible in the TV test panel.");
          else alert("Not confirmed",state.equals("sending")?"The request is being processed. Repeating this item will check the same request.":"Delivery has not been confirmed. Check with the hotel before making another request. The TV will not resend an uncertain request automatically.");
        });
      }catch(Exception error){handler.post(()->{if(resumed&&epoch==generation&&!isDestroyed())alert("Not confirmed","No confirmation received. Retry the same item to safely reuse its request ID.\n"+error.getMessage());});}
    });
  }
  /**
   * Shows the pairing QR and code. Without a token, it requests a new code first. left is 0 when
   * expiresAt is missing or already past.
   */
  private void pairing() {
    if (prefs.getString("token", "").isEmpty()) { startPair(); return; }
    long left = Math.max(0, prefs.getLong("expiresAt", 0) - System.currentTimeMillis());
    page("pair", "Connect this screen", "Scan with your phone and sign in to the TV test panel. Internet pairing works across networks.");
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
    ImageView qr = new ImageView(this);
    try {
      // The QR encodes the server address with the pairing code, drawn pixel by pixel at 400 ×
      // 400; if encoding fails, the image stays empty.
      String url = prefs.getString("server", "") + "/pair?code=" + prefs.getString("code", "");
      BitMatrix matrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 400, 400);
      Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
      for (int y=0;y<400;y++) for (int x=0;x<400;x++) bitmap.setPixel(x, y, matrix.get(x, y)?Color.BLACK:Color.WHITE);
      qr.setImageBitmap(bitmap);
    } catch (Exception ignored) {}
    row.addView(qr, new LinearLayout.LayoutParams(dp(185), dp(185)));
    TextView details = text("Code  " + prefs.getString("code", "—") + "\n\n" + prefs.getString("server", "") + "\n\n" + (left > 0 ? "Valid for up to 5 minutes. TV checks every 5 seconds." : "Code expired. Create a new one."), 20, 0xffffffff);
    details.setPadding(dp(25), 0, 0, 0); row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    body.addView(row); addButton("Create a new code", this::startPair); addButton("Settings / offline demo", this::settingsScreen); focusFirst();
  }
  /**
   * Requests a new pairing code. It refuses while another call is outstanding and asks for a
   * server when none is saved.
   */
  private void startPair() {
    if(polling){ alert("Connecting","Please wait for the current network request, then try again."); return; }
    String server=prefs.getString("server",""); if(server.isEmpty()){serverDialog(); return;}
    // The new generation drops any sync reply still in flight, and polling blocks poll ticks until
    // this call returns.
    final int epoch=++generation; polling=true; status="Requesting pairing code…"; updateFooter();
    // Leaves demo mode and drops the old token and configuration, so the TV counts as unpaired
    // while it waits.
    prefs.edit().putBoolean("demo",false).remove("token").remove("config").apply(); config=new JSONObject();
    io.execute(()->{
      try {
        JSONObject pair=Api.call(server,"/api/pair/start","","",new JSONObject().put("model",Build.MANUFACTURER+" "+Build.MODEL));
        handler.post(()->{polling=false;
          // The reply's id, token, code and expiry are saved for pairing and later sync calls.
          if(epoch!=generation||isDestroyed())return; prefs.edit().putString("id",pair.optString("id")).putString("token",pair.optString("token")).putString("code",pair.optString("code")).putLong("expiresAt",pair.optLong("expiresAt")).apply();
          // sync runs at once with the new token; the server answers unpaired until the phone
          // completes pairing, which keeps the pairing screen up.
          status="Waiting for phone pairing"; if(resumed)pairing(); sync();});
      }catch(Exception error){handler.post(()->{polling=false;
        // On failure, the settings screen and an alert are shown only while resumed; the cleared
        // token stays cleared.
        if(epoch!=generation||isDestroyed())return; status="Pairing failed · "+error.getMessage(); if(resumed){settingsScreen();alert("Cannot connect","Check internet access and the server URL. Your phone can use a different network.\n"+error.getMessage());}});}
    });
  }
  /**
   * Asks for the server address. The Connect handler is attached after the dialog is shown,
   * replacing the default handler that would close it, so an invalid address keeps the dialog open
   * with the error on the field.
   */
  private void serverDialog() {
    EditText input = new EditText(this); input.setSingleLine(true); input.setText(prefs.getString("server", "https://hotel-screen.example")); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("TV test server URL").setMessage("The dev server is already configured. Use HTTPS for internet pairing.").setView(input).setPositiveButton("Connect", null).setNegativeButton("Cancel", null).create();
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      try {
        // A changed address resets the connection. An unpaired TV then requests a code, and a
        // paired one returns home and polls.
        String clean=Api.serverUrl(input.getText().toString()); if(!clean.equals(prefs.getString("server","")))resetConnection(clean); prefs.edit().putBoolean("demo",false).apply(); dialog.dismiss(); loadConfig(); if(prefs.getString("token","").isEmpty())startPair(); else{home(false);sync();}
      }catch(Exception error){input.setError(error.getMessage());}
    }));
    dialog.show();
  }
  /**
   * Shows diagnostics and setup actions. The device-owner check decides whether Home is set
   * through device policy or through the system Home settings.
   */
  private void settingsScreen() {
    DevicePolicyManager manager = getSystemService(DevicePolicyManager.class); boolean owner = manager != null && manager.isDeviceOwnerApp(getPackageName());
    page("settings", "Test settings & diagnostics", "No root. No changes to your original launcher unless you choose Home setup.");
    // Resolves the current default Home handler for the diagnostics line.
    ResolveInfo home=getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),PackageManager.MATCH_DEFAULT_ONLY);
    body.addView(text(Build.MANUFACTURER+" "+Build.MODEL+" · Android "+Build.VERSION.RELEASE+" (API "+Build.VERSION.SDK_INT+")\nHome: "+(home!=null&&home.activityInfo!=null?home.activityInfo.packageName:"Unknown")+" · Device Owner: "+owner+"\nServer: "+prefs.getString("server","Not set")+"\nLast sync: "+(lastSync==0?"Not yet":new Date(lastSync))+"\nBoot broadcast: "+(prefs.getLong("lastBoot",0)==0?"Not recorded":new Date(prefs.getLong("lastBoot",0)))+"\nApp: 0.4.0-dev / 5",15,0xffc3d9df));
    diagnosticKey = text(key, 16, 0xffffd593); body.addView(diagnosticKey);
    addButton("Check for app update",this::checkUpdate);
    addButton("Connect / change server", this::serverDialog);
    addButton(prefs.getString("token", "").isEmpty() ? "Create pairing code" : "Show pairing / reconnect", () -> {
      // A saved configuration means the TV has been paired, so replacing it asks first, since
      // startPair drops the token; otherwise the current pairing screen is shown.
      if (!prefs.getString("config", "{}").equals("{}")) new AlertDialog.Builder(this).setTitle("Replace this pairing?").setMessage("Only needed to connect this screen again. Normal updates do not need pairing.").setPositiveButton("New code", (d,w)->startPair()).setNegativeButton("Cancel", null).show(); else pairing();
    });
    // Resetting failures sets the next scheduled poll back to 5 s.
    addButton("Refresh now", () -> { failures=0; sync(); });
    // The generation bump drops server replies still in flight, and welcome is forced so the demo
    // preview starts at its greeting.
    addButton("Preview offline demo", () -> { generation++; prefs.edit().putBoolean("demo", true).apply(); loadConfig(); home(true); });
    if(!prefs.getString("token","").isEmpty()) addButton("Return to paired screen", ()->{prefs.edit().putBoolean("demo",false).apply(); loadConfig(); home(false); sync();});
    addButton("Enable Room Lab as optional Home", () -> {
      // The Home activity component is enabled before either path, so it can be chosen as Home.
      getPackageManager().setComponentEnabledSetting(new ComponentName(this, "hr.garrolin.roomlab.HomeActivity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      try {
        if (owner) {
          // As device owner, registers Home as the persistent preferred handler for the MAIN, HOME
          // and DEFAULT intent filter.
          IntentFilter filter=new IntentFilter(Intent.ACTION_MAIN); filter.addCategory(Intent.CATEGORY_HOME); filter.addCategory(Intent.CATEGORY_DEFAULT); manager.addPersistentPreferredActivity(new ComponentName(this, LabAdmin.class), filter, new ComponentName(this, "hr.garrolin.roomlab.HomeActivity")); alert("Managed Home set", "Test Home, reboot and recovery on this specific device.");
        } else startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
      } catch (Exception error) { alert("Home needs device setup", "This firmware did not expose a Home chooser. Use the documented optional ADB Home command. Original launcher was not removed."); }
    });
    addButton("Disable Room Lab Home / recovery", () -> {
      // Undoes the Home setup: clears the preferred activities when device owner, disables the
      // component, then launches Home so another launcher takes over.
      try { if(owner)manager.clearPackagePersistentPreferredActivities(new ComponentName(this,LabAdmin.class), getPackageName()); getPackageManager().setComponentEnabledSetting(new ComponentName(this,"hr.garrolin.roomlab.HomeActivity"),PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP); startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception error) { alert("Recovery", "Use the saved original Home component with the recovery script.\n"+error.getMessage()); }
    });
    addButton("Open Android settings", () -> { try { startActivity(new Intent(Settings.ACTION_SETTINGS)); } catch(Exception error){ alert("Settings", "Open Android settings using the original remote."); } });
    addButton("Back to menu", () -> home(false)); focusFirst();
  }
  /**
   * Fetches the release descriptor in the background and rejects it when the package name differs
   * or its minSdk (default 23) is above this device. versionCode 5 or lower counts as current. A
   * newer one shows a download QR and an on-box download button.
   */
  private void checkUpdate() {
    status="Checking app version…"; updateFooter();
    io.execute(()->{
      try{
        JSONObject release=Api.call("https://hotel-screen.example","/release.json","","",null); int version=release.getInt("versionCode");
        if(!getPackageName().equals(release.getString("packageName"))||release.optInt("minSdk",23)>Build.VERSION.SDK_INT) throw new Exception("No compatible release found");
        // The result is dropped if the activity was paused or destroyed in the meantime.
        handler.post(()->{if(isDestroyed()||!resumed)return; if(version<=5){alert("App is up to date","Installed: 0.4.0-dev\nHotel content updates automatically from the web panel. No reinstall needed.");return;}
          String download="https://hotel-screen.example/room-lab-tv.apk?v="+version; page("update","App update available","Install over the current app. Your pairing and settings are kept."); body.addView(text("New app version: "+release.optString("versionName")+"\nScan this QR with your phone to download the APK and transfer it to the Mi Box. Android asks you to confirm the installation.",18,0xffffffff));
          ImageView image=new ImageView(this); try{BitMatrix matrix=new MultiFormatWriter().encode(download,BarcodeFormat.QR_CODE,300,300);Bitmap bitmap=Bitmap.createBitmap(300,300,Bitmap.Config.ARGB_8888);for(int y=0;y<300;y++)for(int x=0;x<300;x++)bitmap.setPixel(x,y,matrix.get(x,y)?Color.BLACK:Color.WHITE);image.setImageBitmap(bitmap);}catch(Exception ignored){}
          body.addView(image,new LinearLayout.LayoutParams(dp(150),dp(150))); addButton("Download on this box", ()->{ try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(download)));}catch(Exception error){alert("Scan the QR code","No download app was found on this box. Use your phone and the same APK transfer method as before.");}}); addButton("Back to settings",this::settingsScreen); focusFirst();});
      }catch(Exception error){handler.post(()->{if(!isDestroyed()&&resumed)alert("Update check failed","Check internet access and try again.\n"+error.getMessage());});}
    });
  }
  /**
   * Not shown once the activity is finishing.
   */
  private void alert(String title, String message) { if(!isFinishing()) new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show(); }

  /**
   * Records each key-down with its key name and time for the settings diagnostics, then passes the
   * event on unchanged.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction()==KeyEvent.ACTION_DOWN) {
      key = "Remote: " + KeyEvent.keyCodeToString(event.getKeyCode()) + " · " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
      if(diagnosticKey!=null) diagnosticKey.setText(key);
    }
    return super.dispatchKeyEvent(event);
  }
  /**
   * A QR screen returns through its stored Back action, and a guide item returns to the guide
   * list. Dismissing the welcome with Back also marks the stay as welcomed. Other screens return
   * home, and on home Back asks before closing the app.
   */
  @Override public void onBackPressed() {
    if(screen.equals("qr")&&qrBack!=null) qrBack.run(); else if(screen.equals("guide-detail")) info(); else if(screen.equals("welcome")){prefs.edit().putString("welcomedStay",config.optString("stayId")).apply(); home(false);}
    else if(!screen.equals("home")) home(false);
    else new AlertDialog.Builder(this).setTitle("Leave Room Lab?").setMessage("You can reopen it from your TV apps.").setPositiveButton("Leave", (d,w)->finish()).setNegativeButton("Stay", null).show();
  }
}
