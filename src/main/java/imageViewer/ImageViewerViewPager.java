package imageViewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager for zoomable images: a pinch-zoom can leave the pager with a pointer index it no longer
 * has, which makes the touch handling throw.
 */
public class ImageViewerViewPager extends ViewPager {

    public ImageViewerViewPager(Context context, AttributeSet attrs) {
        // This two-argument constructor is needed to inflate the pager from XML.
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the broken event to the zoomed image instead of paging,
            // rather than crashing.
            return false;
        }
    }
}
