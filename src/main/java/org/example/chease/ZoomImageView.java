/*
 * Image view whose drawing is driven entirely by one Matrix. fit scales and centres the image and
 * resets zoom to 1 whenever the drawable or the view size changes. Pinches multiply that matrix
 * around the focus point, keeping zoom between 1 and 8, and drags translate it. onTouchEvent feeds
 * each event to the scale detector first and gives it to the pan detector only while no pinch
 * runs.
 */
package org.example.chease;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/** An image fitted to the view; pinch to zoom (1x to 8x), drag to pan, double tap to fit again. */
public class ZoomImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 8f;

    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted size; 1 means fitted, and it must change together with the
     * matrix or the clamp in onScale goes wrong.
     */
    private float zoom = 1f;
    private final ScaleGestureDetector scaler;
    private final GestureDetector panner;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw with setImageMatrix instead of its own scaling.
        setScaleType(ScaleType.MATRIX);
        scaler = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // The clamp applies to the total zoom, and only the remaining ratio goes
                        // into the matrix. At zoom 7 with a pinch factor of 1.5, next is 8 rather
                        // than 10.5, and the matrix scales by 8/7.
                        float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * d.getScaleFactor()));
                        float factor = next / zoom;
                        zoom = next;
                        matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                        setImageMatrix(matrix);
                        return true;
                    }
                });
        panner = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // onScroll reports the distance from the new point back to the last one, so it is
                // negated to make the image follow the finger.
                matrix.postTranslate(-dx, -dy);
                setImageMatrix(matrix);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap undoes every zoom and pan at once.
                fit();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size needs a new fit, since the mapping depends on the view's width and height.
        fit();
    }

    /** Centres the whole image in the view at zoom 1. */
    private void fit() {
        Drawable d = getDrawable();
        // setImageDrawable runs from the super constructor, before the matrix exists
        if (matrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        // CENTER scales uniformly to the largest size that fits and centres the rest: a 400 by 200
        // image in a 1000 by 1000 view scales by 2.5 to 1000 by 500, with 250 px above and below.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        // While two fingers pinch, their movement is not also treated as a drag.
        if (!scaler.isInProgress()) panner.onTouchEvent(event);
        // Returning true claims the gesture from its first touch; otherwise the later move and up
        // events would not arrive.
        return true;
    }
}
