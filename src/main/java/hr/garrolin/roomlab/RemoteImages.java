package hr.garrolin.roomlab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the server's pictures into image views off the main thread. A view shows only the picture it
 * asked for last, so a banner that moved on to the next promotion is not overwritten by the previous
 * one. The screen background is asked for again on every page, so the last one is kept.
 */
final class RemoteImages {
  private final Handler main;
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /** Touched on the main thread only. */
  private String heroUrl = ""; private Bitmap hero;

  RemoteImages(Context context) { main = new Handler(context.getMainLooper()); }

  void load(ImageView view, String server, String path, boolean hero) {
    String url = path.isEmpty() || path.startsWith("http://") || path.startsWith("https://") ? path : server + (path.startsWith("/") ? "" : "/") + path;
    view.setTag(url); view.setImageDrawable(null);
    if (url.isEmpty()) return;
    if (hero && url.equals(heroUrl)) { view.setImageBitmap(this.hero); return; }
    io.execute(() -> {
      Bitmap bitmap = null;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(in); } finally { connection.disconnect(); }
      } catch (Exception failed) { return; }
      Bitmap loaded = bitmap;
      main.post(() -> {
        if (loaded == null) return;
        if (hero) { heroUrl = url; this.hero = loaded; }
        if (url.equals(view.getTag())) view.setImageBitmap(loaded);
      });
    });
  }

  void close() { io.shutdownNow(); }
}
