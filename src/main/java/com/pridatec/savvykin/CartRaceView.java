/*
 * Draws an animated card in which three shopping carts race across a three-lane track, and plays
 * or stops a short engine sound when tapped. onDraw paints the card, the heading and the track,
 * then places each cart by the time since the view was attached, looping every RACE_MS, and asks
 * for the next frame while running is true. If system animators are disabled when the view
 * attaches, the clock never runs and a single still frame is drawn instead. The mute toggle, the
 * clip finishing, the timed auto-stop and detaching all go through stopEngineSound, which keeps
 * soundOn, the heading label and the content description in step.
 */
package com.pridatec.savvykin;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;

final class CartRaceView extends View {
    /**
     * Length in ms of one race loop, and also the longest the engine sound plays before the posted
     * auto-stop runs.
     */
    private static final long RACE_MS = 6100L;
    private static final int EMERALD = Color.rgb(8, 127, 91);
    private static final int DEEP_GREEN = Color.rgb(23, 56, 45);
    private static final int GOLD = Color.rgb(246, 196, 83);
    private static final int CORAL = Color.rgb(255, 101, 87);
    private static final int TRACK = Color.rgb(41, 63, 55);
    /**
     * The paint, path and rect are shared by every draw helper and reused each frame, so each
     * helper sets the style, colour and stroke it needs rather than relying on the previous
     * helper's settings.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cartPath = new Path();
    private final RectF rect = new RectF();
    private final Context context;
    /**
     * Clamped to at least 1, so dp() never returns less than its argument in pixels.
     */
    private final float density;
    private long startedAt;
    private boolean running;
    private boolean soundOn;
    private MediaPlayer enginePlayer;
    /**
     * Kept as one instance so removeCallbacks cancels exactly the Runnable that postDelayed
     * queued.
     */
    private final Runnable stopSound = this::stopEngineSound;

    CartRaceView(Context context) {
        super(context);
        // MediaPlayer.create later receives this application context, not the context passed in.
        this.context = context.getApplicationContext();
        density = Math.max(1f, getResources().getDisplayMetrics().density);
        setLayerType(LAYER_TYPE_NONE, null);
        // Clickable so that taps reach performClick, which toggles the sound.
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        updateAccessibilityDescription();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resetting the clock on every attach makes the race restart from the start line.
        startedAt = SystemClock.uptimeMillis();
        // With animators disabled, running stays false, so onDraw draws a fixed frame and never
        // schedules another.
        running = ValueAnimator.areAnimatorsEnabled();
        if (running) postInvalidateOnAnimation();
    }

    @Override protected void onDetachedFromWindow() {
        running = false;
        // Cancel the pending auto-stop, free the player and turn the sound off, so a detached view
        // neither plays, holds audio resources nor claims the engine is on.
        stopEngineSound();
        super.onDetachedFromWindow();
    }

    @Override public boolean performClick() {
        super.performClick();
        if (soundOn) stopEngineSound(); else startEngineSound();
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Nothing is drawn until layout has given the view a size.
        if (w <= 0f || h <= 0f) return;
        drawCard(canvas, w, h);
        drawHeading(canvas);
        // The track sits 13dp inside the card on each side and starts 52dp down, below the
        // heading.
        float left = dp(13f), right = w - dp(13f), top = dp(52f), bottom = h - dp(13f);
        drawTrack(canvas, left, top, right, bottom);
        // Elapsed time wraps each loop; for example, 9000 ms after attach gives 9000 % 6100 = 2900
        // ms. The still frame always uses 4050 ms.
        float elapsed = running ? (SystemClock.uptimeMillis() - startedAt) % RACE_MS : 4050f;
        float startX = left + dp(11f), startY = top;
        // Distance a cart moves from start to finish, leaving 58dp for the start offset, the cart
        // body and the checkered line, but never less than 25dp on narrow views.
        float travel = Math.max(dp(25f), (right - left) - dp(58f));
        int[] colors = new int[]{EMERALD, GOLD, CORAL};
        // Staggered starts and durations make the lanes finish at 4380, 4370 and 4770 ms, so every
        // cart rests at the finish for the rest of the 6100 ms loop.
        float[] starts = new float[]{0f, 270f, 520f};
        float[] duration = new float[]{4380f, 4100f, 4250f};
        for (int lane = 0; lane < 3; lane++) {
            // Before a lane's start time the ratio is negative and clamps to 0, so that cart waits
            // at the start line.
            float t = clamp((elapsed - starts[lane]) / duration[lane]);
            // Ease-out curve: fast start, slow arrival. At t = 0.5, 1 - 0.5^2.35 ≈ 1 - 0.196 =
            // 0.80 of the distance is covered.
            float eased = 1f - (float) Math.pow(1f - t, 2.35);
            // Small vertical wobble of ±1.1dp, phase-shifted by 1.9 rad per lane so the carts
            // don't bob in unison; it is zero in the still frame.
            float bounce = running ? (float) Math.sin(elapsed * 0.015f + lane * 1.9f) * dp(1.1f) : 0f;
            float x = startX + travel * eased;
            float laneHeight = (bottom - top) / 3f;
            float y = startY + (lane + 0.5f) * laneHeight + bounce;
            drawSpeedLines(canvas, x, y, colors[lane], t);
            drawCart(canvas, x, y, colors[lane]);
        }
        // Each frame schedules the next only while running, so setting running to false on detach
        // ends the loop.
        if (running) postInvalidateOnAnimation();
    }

    private void drawCard(Canvas canvas, float w, float h) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(255, 255, 255));
        // The bottom inset is 1dp larger than the others.
        rect.set(dp(2f), dp(2f), w - dp(2f), h - dp(3f));
        canvas.drawRoundRect(rect, dp(20f), dp(20f), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(Color.rgb(215, 228, 221));
        canvas.drawRoundRect(rect, dp(20f), dp(20f), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(231, 248, 242));
        rect.set(dp(3f), dp(3f), w - dp(3f), dp(45f));
        canvas.drawRoundRect(rect, dp(18f), dp(18f), paint);
        // The rounded header band also rounds its lower corners; this plain rect from 27dp to 45dp
        // squares them off.
        canvas.drawRect(dp(3f), dp(27f), w - dp(3f), dp(45f), paint);
    }

    private void drawHeading(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(DEEP_GREEN);
        paint.setTextSize(dp(14f));
        canvas.drawText("SMART CART GRAND PRIX", dp(14f), dp(21f), paint);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(dp(10f));
        paint.setColor(Color.rgb(86, 108, 99));
        canvas.drawText("Race prices. Build your list. Pay the retailer.", dp(14f), dp(36f), paint);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(dp(9f));
        // The label and its colour follow soundOn; sound changes call invalidate so this text is
        // redrawn.
        paint.setColor(soundOn ? EMERALD : Color.rgb(142, 113, 46));
        canvas.drawText(soundOn ? "ENGINE ON • TAP TO MUTE" : "TAP FOR ENGINE SOUND", getWidth() - dp(13f), dp(29f), paint);
    }

    private void drawTrack(Canvas canvas, float left, float top, float right, float bottom) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TRACK);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, dp(15f), dp(15f), paint);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(Color.argb(72, 255, 255, 255));
        float laneHeight = (bottom - top) / 3f;
        for (int i = 1; i < 3; i++) {
            float y = top + i * laneHeight;
            // Dashes are 8dp long every 16dp, and the last one is cut so none reach the final 15dp
            // before the right edge.
            for (float x = left + dp(9f); x < right - dp(15f); x += dp(16f)) {
                canvas.drawLine(x, y, Math.min(x + dp(8f), right - dp(15f)), y, paint);
            }
        }
        float finishX = right - dp(19f);
        // Checker squares are a quarter of a lane tall, at least 4dp; the row + col parity
        // alternates white and dark across the two columns, and the last row is clipped at the
        // track's inner bottom.
        float square = Math.max(dp(4f), laneHeight / 4f);
        int row = 0;
        for (float y = top + dp(3f); y < bottom - dp(3f); y += square, row++) {
            for (int col = 0; col < 2; col++) {
                paint.setColor(((row + col) & 1) == 0 ? Color.WHITE : Color.rgb(20, 31, 27));
                float sx = finishX + col * square;
                canvas.drawRect(sx, y, sx + square, Math.min(y + square, bottom - dp(3f)), paint);
            }
        }
    }

    private void drawSpeedLines(Canvas canvas, float x, float y, int color, float progress) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(1.8f));
        // Alpha rises from 90 at progress 0 to 175 at progress 1, so the trails strengthen as a
        // cart nears the finish.
        paint.setColor(withAlpha(color, Math.round(90f + progress * 85f)));
        canvas.drawLine(x - dp(16f), y - dp(6f), x - dp(7f), y - dp(6f), paint);
        canvas.drawLine(x - dp(20f), y, x - dp(8f), y, paint);
        canvas.drawLine(x - dp(14f), y + dp(6f), x - dp(6f), y + dp(6f), paint);
    }

    private void drawCart(Canvas canvas, float x, float y, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(dp(2.6f));
        paint.setColor(color);
        // The shared path must be reset, or each cart would also redraw the outlines of the
        // earlier carts.
        cartPath.reset();
        cartPath.moveTo(x - dp(9f), y - dp(9f));
        cartPath.lineTo(x - dp(5f), y - dp(9f));
        cartPath.lineTo(x - dp(1f), y + dp(4f));
        cartPath.lineTo(x + dp(11f), y + dp(4f));
        cartPath.lineTo(x + dp(14f), y - dp(5f));
        cartPath.lineTo(x - dp(3f), y - dp(5f));
        canvas.drawPath(cartPath, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x + dp(1f), y + dp(9f), dp(2.7f), paint);
        canvas.drawCircle(x + dp(10f), y + dp(9f), dp(2.7f), paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x + dp(1f), y + dp(9f), dp(1.1f), paint);
        canvas.drawCircle(x + dp(10f), y + dp(9f), dp(1.1f), paint);
    }

    private static int withAlpha(int color, int alpha) {
        // Alpha is clamped into 0–255 before it is combined with the colour's RGB channels.
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }
    private float dp(float value) { return value * density; }

    private void startEngineSound() {
        // Any earlier player is released first, so a restart never leaves a second player running.
        releaseEnginePlayer();
        enginePlayer = MediaPlayer.create(context, R.raw.cart_race_engine);
        // MediaPlayer.create returns null when it cannot prepare the clip; the sound then stays
        // off and the label is refreshed.
        if (enginePlayer == null) {
            soundOn = false;
            updateAccessibilityDescription();
            invalidate();
            return;
        }
        enginePlayer.setVolume(0.10f, 0.10f);
        // Whether the clip ends or the timer fires first, stopping always takes the same path.
        enginePlayer.setOnCompletionListener(player -> stopEngineSound());
        soundOn = true;
        updateAccessibilityDescription();
        invalidate();
        enginePlayer.start();
        // Caps playback at one race loop even if the clip is longer.
        postDelayed(stopSound, RACE_MS);
    }

    private void stopEngineSound() {
        // Cancels any pending auto-stop so it cannot cut short a sound started later.
        removeCallbacks(stopSound);
        releaseEnginePlayer();
        soundOn = false;
        updateAccessibilityDescription();
        invalidate();
    }

    private void releaseEnginePlayer() {
        if (enginePlayer == null) return;
        // IllegalStateException from a player in a bad state is swallowed so that release() still
        // runs.
        try { if (enginePlayer.isPlaying()) enginePlayer.stop(); } catch (IllegalStateException ignored) {}
        enginePlayer.release();
        enginePlayer = null;
    }

    private void updateAccessibilityDescription() {
        // Called whenever soundOn changes, so the spoken description matches the on-screen label.
        setContentDescription("Smart Cart Grand Prix. Three shopping carts race to find the best value. Engine sound is " + (soundOn ? "on; tap to mute. " : "off; tap to play. ") + "JustMyPick builds shopping lists and does not sell products.");
    }
}
