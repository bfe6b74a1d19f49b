/*
 * Shows a drawable through an image matrix built from two parts: a fit-to-view transform that
 * update recomputes each time, and suppMatrix, the zoom and pan that gestures edit. Each touch
 * goes to the scale detector for pinches and, when no pinch is in progress, to the gesture
 * detector for taps, double taps, drags and flings. Every gesture changes suppMatrix and then
 * calls update, which combines the two matrices, clamps the result to the view and hands it to
 * setImageMatrix. update also leaves the image's on-screen bounds in rect, which the tap mapping
 * reads. A new drawable resets the zoom, and each layout re-runs update because the fit depends on
 * the view size.
 */
package com.caldelia.wisenewsapp.imageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image and zooms it with pinch or double tap (1x to 3x) and pans it when
 * zoomed. Flings at 1x go to the swipe listener, single taps to the photo tap listener.
 */
public class PhotoView extends ImageView {
    /**
     * Upper bound applied by zoom; the lower bound is 1, the fitted size.
     */
    private static final float MAX_SCALE = 3f;
    /**
     * Only uniform postScale, translations and reset are applied to this matrix, so its x scale is
     * the zoom level that getScale reads.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Rebuilt from scratch on every update, so nothing accumulates here between calls.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * On-screen image bounds after the last update; tap coordinates are measured against it.
     */
    private final RectF rect = new RectF();
    /**
     * Scratch array reused by getScale so that reading the scale allocates nothing.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private PhotoViewAttacher.OnSwipeListener swipeListener;
    private PhotoViewAttacher.OnPhotoTapListener photoTapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw with the matrix that update sets.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports a factor for each step, so it multiplies the current zoom:
                // at 2 with a factor of 1.1 the target is 2.2, which zoom then clamps to the range
                // 1 to 3.
                zoom(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true makes ACTION_DOWN count as handled, so the detector goes on to
                // report taps, scrolls and flings for the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (photoTapListener != null) {
                    // Maps the tap into image fractions: x 150 with rect.left 100 and width 200
                    // gives 0.25. A tap outside the image gives a value below 0 or above 1.
                    photoTapListener.onPhotoTap(PhotoView.this, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles the zoom: a zoomed image returns to 1, and a fitted one goes to 2 around
                // the tapped point.
                zoom(getScale() > 1 ? 1 : 2, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the previous position minus the current one, hence the
                // negation. At 1x update centres the image again, so a drag there has no lasting
                // effect.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                update();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a fling on an unzoomed image is a swipe. e1 is null when the detector has
                // no down event for this gesture.
                if (swipeListener == null || getScale() != 1 || e1 == null) return false;
                float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
                // The larger axis decides: dx -120 with dy 30 is a left swipe. Ties count as
                // vertical.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (dx < 0) swipeListener.onSwipeLeft(); else swipeListener.onSwipeRight();
                } else {
                    if (dy < 0) swipeListener.onSwipeTop(); else swipeListener.onSwipeBottom();
                }
                return true;
            }
        });
    }

    public void setOnSwipeListener(PhotoViewAttacher.OnSwipeListener listener) {
        swipeListener = listener;
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    /**
     * Exactly 1 when not zoomed.
     */
    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null while ImageView's constructor sets an XML src.
        if (suppMatrix != null) {
            suppMatrix.reset();
            update();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A zoomed image or a pinch keeps the touches from a parent pager.
        getParent().requestDisallowInterceptTouchEvent(getScale() > 1 || ev.getPointerCount() > 1);
        // The scale detector sees every event so it can track all pointers.
        scaleDetector.onTouchEvent(ev);
        // Gesture detection is skipped during a pinch so the pinch's movement is not also treated
        // as a pan or a tap.
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(ev);
        return true;
    }

    private void zoom(float scale, float focusX, float focusY) {
        // Clamps the target: 3.6 becomes 3, and 0.8 becomes 1.
        scale = Math.max(1f, Math.min(MAX_SCALE, scale));
        // Resetting instead of scaling at 1 also removes any leftover pan, so the image is exactly
        // fitted again.
        if (scale == 1f) {
            suppMatrix.reset();
        } else {
            // postScale is relative, so the absolute target becomes a step: from 2 to 3 the factor
            // is 1.5, applied about the focus point.
            float factor = scale / getScale();
            suppMatrix.postScale(factor, factor, focusX, focusY);
        }
        update();
    }

    /**
     * Fits the image centred in the view, applies the zoom and pan, and keeps the image centred
     * where it is smaller than the view and the view covered where it is larger.
     */
    private void update() {
        Drawable drawable = getDrawable();
        // Waits until there is a drawable with a size and the view has been laid out; a later
        // layout calls update again.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) return;
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.setRectToRect(rect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // Zoom and pan are applied after the fit, so they work in view pixels.
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(rect);
        float dx = offset(rect.left, rect.right, getWidth()), dy = offset(rect.top, rect.bottom, getHeight());
        // The correction goes into suppMatrix as well, so the clamped pan persists and the next
        // drag starts from it. drawMatrix and rect are moved by the same amount to stay in step.
        suppMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        rect.offset(dx, dy);
        setImageMatrix(drawMatrix);
    }

    private static float offset(float start, float end, int size) {
        // When the image is no larger than the view, this centres it: start 100, end 300 and size
        // 600 give 100, which moves the image to 200..400.
        if (end - start <= size) return (size - end - start) / 2;
        // When the image is larger, a gap before its start is closed by shifting it back to 0.
        if (start > 0) return -start;
        // A gap after its end is closed by moving the end to the view's edge. Otherwise the image
        // already covers the view and 0 is returned.
        return end < size ? size - end : 0;
    }
}
