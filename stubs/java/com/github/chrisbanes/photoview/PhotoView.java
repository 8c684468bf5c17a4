// Stand-in for PhotoView (com.github.chrisbanes:PhotoView): an ImageView with pinch zoom, double-tap zoom and panning.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zooms by setting the view's own scale, clamped to 1x–3x, with double tap toggling between 1x and
 * 2x, and pans by setting its translation, clamped so the enlarged view still covers its original
 * bounds.
 */
public class PhotoView extends ImageView {

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float lastX, lastY;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(getScaleX() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoom(getScaleX() > 1f ? 1f : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    // scales about the pivot at the centre, keeping the point (x, y) of the image under the fingers
    private void zoom(float scale, float x, float y) {
        scale = Math.max(1f, Math.min(3f, scale));
        float grow = scale - getScaleX();
        setScaleX(scale);
        setScaleY(scale);
        pan(getTranslationX() + (getWidth() / 2f - x) * grow, getTranslationY() + (getHeight() / 2f - y) * grow);
    }

    private void pan(float x, float y) {
        float maxX = getWidth() * (getScaleX() - 1f) / 2f, maxY = getHeight() * (getScaleY() - 1f) / 2f;
        setTranslationX(Math.max(-maxX, Math.min(maxX, x)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, y)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && getScaleX() > 1f) {
            pan(getTranslationX() + event.getRawX() - lastX, getTranslationY() + event.getRawY() - lastY);
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        // while zoomed in, the pager must not take the drag for a page swipe
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getScaleX() > 1f);
        }
        return true;
    }
}
