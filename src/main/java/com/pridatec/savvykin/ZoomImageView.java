/*
 * Shows one image fitted inside the view's padding, which can be pinch-zoomed up to five times
 * that fit and dragged while zoomed; a double tap runs a caller-supplied action. All of this goes
 * through one matrix. resetToFit rebuilds it whenever the size or drawable changes. The scale
 * listener and the drag code in onTouchEvent post changes onto it, and constrainImage then shifts
 * it so the image stays centred or edge-to-edge before it is applied. currentScale tracks zoom
 * relative to the fit, where 1 means fitted, and it gates dragging.
 */
package com.pridatec.savvykin;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class ZoomImageView extends ImageView {
    private static final float MAX_SCALE = 5f;

    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private Runnable doubleTapAction;
    /**
     * Zoom relative to the fitted size, kept within 1 to MAX_SCALE. The matrix also contains the
     * fit scale, so the two values differ unless the image fits at 1:1.
     */
    private float currentScale = 1f;
    /**
     * Last touch position for dragging. It must be reset on each down and each pointer lift, or
     * the next move would jump by the distance to the new finger.
     */
    private float lastX;
    private float lastY;

    ZoomImageView(Context context) {
        super(context);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamping the total rather than the step keeps zoom in range. For example, at
                // currentScale 4 a step of 1.5 targets min(5, 6) = 5, so only a factor of 1.25 is
                // applied.
                float targetScale = Math.max(1f, Math.min(MAX_SCALE, currentScale * detector.getScaleFactor()));
                float factor = targetScale / currentScale;
                // The focus is shifted into the area inside the padding, where the matrix works,
                // so the point under the fingers stays put.
                zoomMatrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
                currentScale = targetScale;
                constrainImage();
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event is what lets the detector go on to report double taps.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onDoubleTap(MotionEvent event) {
                if (doubleTapAction != null) doubleTapAction.run();
                return true;
            }
        });
    }

    void setDoubleTapAction(Runnable action) { doubleTapAction = action; }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Posted because resetToFit reads the view size. It returns early while there is no size
        // or drawable, and the posted call runs later with the values current at that time.
        post(this::resetToFit);
    }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The same deferred reset runs for each new drawable, so zoom and pan left over from the
        // previous image are dropped.
        post(this::resetToFit);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the switch, so double taps and pinches are tracked
        // alongside dragging.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Drags only when zoomed past the fit, with one finger and no pinch in progress.
                // At scale 1, constrainImage would undo any move anyway, since each axis either
                // fills the area or is centred.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && currentScale > 1f) {
                    float x = event.getX();
                    float y = event.getY();
                    // getX reads pointer index 0, which after a pointer lift is the finger whose
                    // position was recorded in the pointer-up case.
                    zoomMatrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    constrainImage();
                    setImageMatrix(zoomMatrix);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() > 1) {
                    // The lifted pointer is still counted in this event, so the finger left behind
                    // is the other of the first two. Its position seeds lastX and lastY so the
                    // next move starts without a jump.
                    int remainingPointer = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(remainingPointer);
                    lastY = event.getY(remainingPointer);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Every lift, including the end of a drag or pinch, is reported as a click to
                // listeners and accessibility services.
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    void resetToFit() {
        Drawable drawable = getDrawable();
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || availableWidth <= 0 || availableHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
        // Uniform fit, centred in the area inside the padding, where ImageView already draws the
        // matrix. For example, a 400x200 image in a 200x200 area gets scale 0.5, is drawn at
        // 200x100 and is offset dy = 50 from the area's top, whatever the padding.
        float scale = Math.min(
                (float) availableWidth / drawable.getIntrinsicWidth(),
                (float) availableHeight / drawable.getIntrinsicHeight());
        float dx = (availableWidth - drawable.getIntrinsicWidth() * scale) / 2f;
        float dy = (availableHeight - drawable.getIntrinsicHeight() * scale) / 2f;
        zoomMatrix.reset();
        zoomMatrix.postScale(scale, scale);
        zoomMatrix.postTranslate(dx, dy);
        // The fitted state is defined as zoom 1, which the pinch clamp uses as its lower bound.
        currentScale = 1f;
        setImageMatrix(zoomMatrix);
    }

    // Centers the image on an axis where it fits, otherwise removes gaps at the edges.
    private void constrainImage() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        // Mapping the intrinsic rectangle through the matrix gives the image's current bounds in
        // the area inside the padding, which runs from 0 to the available width and height.
        RectF imageBounds = new RectF(0f, 0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        zoomMatrix.mapRect(imageBounds);
        float left = 0f;
        float top = 0f;
        float right = getWidth() - getPaddingLeft() - getPaddingRight();
        float bottom = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0f;
        float dy = 0f;
        // Example: with a 200-wide area, an image 150 wide at left 10 is centred by dx = 100 − 85
        // = 15. An image 300 wide at left 20 moves by −20 so its left edge meets the area's left
        // edge.
        if (imageBounds.width() <= right - left) dx = (left + right) / 2f - imageBounds.centerX();
        else if (imageBounds.left > left) dx = left - imageBounds.left;
        else if (imageBounds.right < right) dx = right - imageBounds.right;
        if (imageBounds.height() <= bottom - top) dy = (top + bottom) / 2f - imageBounds.centerY();
        else if (imageBounds.top > top) dy = top - imageBounds.top;
        else if (imageBounds.bottom < bottom) dy = bottom - imageBounds.bottom;
        // Only the matrix is changed here; callers apply it with setImageMatrix afterwards.
        zoomMatrix.postTranslate(dx, dy);
    }
}
