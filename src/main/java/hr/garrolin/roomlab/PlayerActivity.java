/*
 * Plays the stream named by the "url" extra full screen on black, with the "name" extra shown in
 * the top-left corner. When playback fails, a toast is shown and the activity finishes. The
 * listener returns true, so VideoView shows no error dialog of its own.
 */
package hr.garrolin.roomlab;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays a live TV channel full screen. Back closes it.
 */
public class PlayerActivity extends Activity {
  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    FrameLayout screen = new FrameLayout(this); screen.setBackgroundColor(Color.BLACK);
    VideoView video = new VideoView(this); screen.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    TextView name = new TextView(this); name.setText(getIntent().getStringExtra("name")); name.setTextColor(Color.WHITE); name.setTextSize(20); name.setPadding(40, 24, 40, 24);
    // The label is added after the video, so it draws on top of it.
    screen.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(screen);
    video.setOnErrorListener((player, what, extra) -> { Toast.makeText(this, "This channel cannot be played", Toast.LENGTH_LONG).show(); finish(); return true; });
    video.setVideoURI(Uri.parse(getIntent().getStringExtra("url"))); video.start();
  }
}
