package hr.garrolin.roomlab;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts Room Lab as the launcher does, or as `am start -e server URL` with -Dserver=URL, runs it for
 * -Dseconds (5) and prints the screen whenever it changes. -Dpress="A,B" presses the buttons labelled
 * A, then B, each as soon as it shows. Run: mvn -q test -Dtest=LaunchRoomLab
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoomLab extends ScreenDriver {
  @Test public void launch() throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    if (System.getProperty("server") != null) intent.putExtra("server", System.getProperty("server"));
    start(intent);
    Deque<String> presses = new ArrayDeque<>(Arrays.asList(System.getProperty("press", "").split(",")));
    presses.remove("");
    String shown = "";
    for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5); System.currentTimeMillis() < end; ) {
      String now = screen() + dialog() + (ShadowToast.getTextOfLatestToast() == null ? "" : "Toast: " + ShadowToast.getTextOfLatestToast() + "\n");
      if (!now.equals(shown)) System.out.println("---- Room Lab shows:\n" + (shown = now));
      Button next = presses.isEmpty() ? null : button(presses.peek());
      if (next != null) { System.out.println("---- pressed " + presses.pop()); next.performClick(); }
      Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
  }
}
