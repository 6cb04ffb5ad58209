/*
 * Draws sixteen dollar signs, each inside a faint ring, rising across the view on repeating
 * cycles. Each frame derives every sign's position, size and transparency from the time since
 * attach, so no per-bubble state is kept. Attaching starts the redraw loop and detaching stops it.
 */
package com.pridatec.savvykin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

// A decorative animation of rising dollar signs. It is hidden from
// accessibility and redraws itself every frame while attached.
final class DollarBubbleView extends View {
  /**
   * Horizontal positions as fractions of the view width, one per bubble.
   */
  private static final float[] LANES = {0.06f, 0.13f, 0.22f, 0.31f, 0.69f, 0.78f, 0.87f, 0.94f, 0.10f, 0.26f, 0.74f, 0.90f, 0.04f, 0.18f, 0.82f, 0.96f};
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Clamped to at least 1 so sizes never shrink below their base pixel values.
   */
  private final float density = Math.max(1f, getResources().getDisplayMetrics().density);
  private boolean running;
  private long startedAt;

  DollarBubbleView(Context context) {
    super(context);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    textPaint.setColor(Color.rgb(246, 196, 83));
    textPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
    textPaint.setTextAlign(Paint.Align.CENTER);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(1.25f * density);
    ringPaint.setColor(Color.rgb(255, 225, 143));
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startedAt = SystemClock.uptimeMillis();
    running = true;
    postInvalidateOnAnimation();
  }

  @Override protected void onDetachedFromWindow() {
    running = false;
    super.onDetachedFromWindow();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Returning here also skips the re-post at the end, so the loop pauses until something else
    // invalidates the view.
    if (getWidth() <= 0 || getHeight() <= 0) return;
    float elapsed = SystemClock.uptimeMillis() - startedAt;
    for (int index = 0; index < LANES.length; index++) {
      float duration = 3900f + (index % 5) * 510f;
      // Index offsets stagger the cycles; index 4, for instance, takes 3900 + 4 × 510 = 5940 ms
      // per rise.
      float phase = ((elapsed / duration) + index * 0.137f) % 1f;
      float size = (18f + (index % 6) * 5.4f) * density;
      // Phase 0 puts the sign one size below the bottom edge, and phase 1 puts it 1.2 sizes above
      // the top.
      float y = getHeight() + size - (getHeight() + size * 2.2f) * phase;
      float sway = (8f + (index % 4) * 4f) * density;
      float x = LANES[index] * getWidth() + (float) Math.sin(phase * Math.PI * 2.0 + index * 0.72f) * sway;
      // Fades in and out along a sine, peaking at 178 halfway up.
      int alpha = Math.max(0, Math.min(178, Math.round(178f * (float) Math.sin(phase * Math.PI))));
      int ringAlpha = Math.max(0, Math.min(78, Math.round(78f * (float) Math.sin(phase * Math.PI))));
      float breathe = 0.91f + (float) Math.sin(phase * Math.PI * 4.0 + index) * 0.09f;
      textPaint.setAlpha(alpha);
      textPaint.setTextSize(size * breathe);
      ringPaint.setAlpha(ringAlpha);
      canvas.drawCircle(x, y - size * 0.33f, size * 0.67f, ringPaint);
      canvas.drawText("$", x, y, textPaint);
    }
    if (running) postInvalidateOnAnimation();
  }
}
