package hr.garrolin.roomlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomLabTest extends ScreenDriver {
  @Test public void firstStartShowsTheDemoWelcomeThenHome() {
    start();
    assertEquals("https://hotel-screen.example", prefs().getString("server", ""));
    assertTrue(screen(), screen().contains("Welcome, Mia Horvat"));
    press("Press OK to continue");
    assertTrue(screen(), screen().contains("Enjoy your stay, Mia Horvat"));
  }

  @Test public void demoPromotionsRotate() {
    start(); press("Press OK to continue");
    assertTrue(screen(), screen().contains("01 / 02  ·  ARVELO MOMENTS\nBreakfast on the terrace"));
    assertTrue(screen(), screen().contains("OFFLINE DEMO"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertTrue(screen(), screen().contains("02 / 02  ·  ARVELO MOMENTS\nEvening at the spa"));
  }
}
