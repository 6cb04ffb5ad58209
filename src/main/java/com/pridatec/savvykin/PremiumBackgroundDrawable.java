/*
 * Paints the full bounds with a vertical gradient from CREAM at the top to white at the bottom,
 * then draws a solid band along the top edge. The gradient shader is built only in onBoundsChange,
 * so drawing relies on setBounds having been called first. Alpha and colour filter go to both
 * paints, so the two layers always change together.
 */
package com.pridatec.savvykin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The full-page background of onboarding, the main screen and the recovery page: a cream wash
 * that fades to white, under a thin moss rule along the top edge.
 */
final class PremiumBackgroundDrawable extends Drawable {
    private static final int CREAM = Color.rgb(255, 248, 236);
    private static final int MOSS = Color.rgb(181, 30, 45);

    private final Paint wash = new Paint();
    private final Paint rule = new Paint();
    private final float density;

    /**
     * density is pixels per dp and scales the band height. The band colour is set once here
     * because it never changes.
     */
    PremiumBackgroundDrawable(float density) {
        this.density = density;
        rule.setColor(MOSS);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        // x stays 0 at both ends, so the colour varies only with height. CLAMP holds the end
        // colours outside the span.
        wash.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, CREAM, Color.WHITE, Shader.TileMode.CLAMP));
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, wash);
        // The band is 3 dp tall, for example 3 × 2.0 = 6 pixels at density 2.0.
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + 3 * density, rule);
    }

    @Override public void setAlpha(int alpha) {
        wash.setAlpha(alpha);
        rule.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        wash.setColorFilter(colorFilter);
        rule.setColorFilter(colorFilter);
    }

    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
