package hr.garrolin.roomlab;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts MainActivity as the launcher would, reads its screen and presses its buttons. */
abstract class ScreenDriver {
  ActivityController<MainActivity> controller; MainActivity activity;

  static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("lab", Context.MODE_PRIVATE); }

  /** Starts the app as the launcher would, after closing the one started before. */
  MainActivity start(Intent intent) {
    if (controller != null) controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup(); activity = controller.get(); idle(); return activity;
  }
  MainActivity start() { return start(new Intent(Intent.ACTION_MAIN)); }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Every text on screen, button labels included, a line each. */
  static String screen(View view) {
    if (view instanceof TextView) return ((TextView) view).getText() + "\n";
    StringBuilder out = new StringBuilder();
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(screen(((ViewGroup) view).getChildAt(i)));
    return out.toString();
  }
  String screen() { return screen(activity.getWindow().getDecorView()); }

  static List<Button> buttons(View view) {
    List<Button> all = new ArrayList<>();
    if (view instanceof Button) all.add((Button) view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(buttons(((ViewGroup) view).getChildAt(i)));
    return all;
  }
  /** The button with this label, else the first whose label starts with it, in a shown dialog first. */
  Button button(String label) {
    List<Button> all = buttons(activity.getWindow().getDecorView());
    if (shownDialog() != null) all.addAll(0, buttons(shownDialog().getWindow().getDecorView()));
    for (Button b : all) if (b.getText().toString().equals(label)) return b;
    for (Button b : all) if (b.getText().toString().startsWith(label)) return b;
    return null;
  }

  void press(String label) {
    Button b = button(label); assertNotNull("No button " + label + " on\n" + screen(), b); b.performClick(); idle();
  }

  static AlertDialog shownDialog() { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != null && d.isShowing() ? d : null; }
  /** What the dialog on top shows: title, message, field and buttons. */
  static String dialog() { return shownDialog() == null ? "" : screen(shownDialog().getWindow().getDecorView()); }

  /** Lets time pass, polls run and the worker thread's answers arrive until done. */
  void waitUntil(String what, BooleanSupplier done) {
    for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
      if (System.currentTimeMillis() > end) fail("Never " + what + " on\n" + screen() + dialog());
      try { Thread.sleep(50); } catch (InterruptedException stop) { return; }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
  }
  void waitFor(String text) { waitUntil("showed " + text, () -> (screen() + dialog()).contains(text)); }
}
