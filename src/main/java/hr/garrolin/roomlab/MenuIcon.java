/*
 * Draws a tile icon as one filled shape in the paint's single colour, chosen by matching the name;
 * the constructor fixes the bounds to a size-by-size square. Each shape is scaled from the bounds'
 * left, top and width, and any name not in the switch gets a full circle.
 */
package hr.garrolin.roomlab;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A menu tile's icon: one solid shape in one colour, chosen by the icon's name so that the tiles
 * differ.
 */
final class MenuIcon extends Drawable {
  private final String icon; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  MenuIcon(String icon, int color, int size) { this.icon = icon; paint.setColor(color); setBounds(0, 0, size, size); }

  @Override public void draw(Canvas canvas) {
    // Only the width is read, so s = 100 puts the tours triangle's apex at (50, 10).
    float l = getBounds().left, t = getBounds().top, s = getBounds().width();
    Path path = new Path();
    switch (icon) {
      case "tv": canvas.drawRoundRect(l, t + s * .15f, l + s, t + s * .8f, s * .08f, s * .08f, paint); return;
      // The oval spans 0.2s to 1.2s, so a 180° sweep from the left edge fills only its upper half,
      // a dome from 0.2s down to 0.7s.
      case "service": canvas.drawArc(l, t + s * .2f, l + s, t + s * 1.2f, 180, 180, true, paint); return;
      case "tours": path.moveTo(l, t + s * .9f); path.lineTo(l + s * .5f, t + s * .1f); path.lineTo(l + s, t + s * .9f); break;
      // The curves' widest points fall at 0.8s and 0.2s, still inside the bounds.
      case "wellness": path.moveTo(l + s * .5f, t); path.quadTo(l + s * 1.1f, t + s * .6f, l + s * .5f, t + s); path.quadTo(l - s * .1f, t + s * .6f, l + s * .5f, t); break;
      case "guide": canvas.drawRect(l + s * .2f, t, l + s * .8f, t + s, paint); return;
      case "connect": path.moveTo(l + s * .5f, t); path.lineTo(l + s, t + s * .5f); path.lineTo(l + s * .5f, t + s); path.lineTo(l, t + s * .5f); break;
      default: canvas.drawCircle(l + s / 2, t + s / 2, s / 2, paint); return;
    }
    // Only the path cases get here, through break.
    path.close(); canvas.drawPath(path, paint);
  }

  @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
  @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
