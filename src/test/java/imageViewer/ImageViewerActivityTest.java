/*
 * Opens the first slide of the news screen and taps its image count to start ImageViewerActivity.
 * It checks the viewer's title and its two pages, swipes to the second page with made-up touch
 * events, and closes the viewer.
 */
package imageViewer;

import static news.NewsFragmentTest.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.R;

import org.junit.Test;

import news.VideoNewsActivity;
import news.VideoNewsActivityTest;

/** A news item's images full screen (J32), from the item's screen. */
public class ImageViewerActivityTest extends BackendTest {
    @Test
    public void viewNewsImagesAndPage() {
        VideoNewsActivity news = VideoNewsActivityTest.openSlide(VideoNewsActivityTest.startApp().get(), 0);
        news.findViewById(R.id.video_news_item_image_count).performClick();
        ImageViewerActivity viewer = next(news, ImageViewerActivity.class);
        assertTrue(shows(viewer, "پیروزی پرسپولیس در دربی"));
        ViewPager pager = viewer.findViewById(R.id.image_viewer_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // a swipe to the left shows the second image
        int[] xs = {300, 220, 120, 40};
        // Events at times 0 to 3 ms: DOWN at x 300, MOVE to 220 and 120, UP at 40, a 260 px drag
        // that must land on page 1.
        for (int i = 0; i < xs.length; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 300, 0));
        assertEquals(1, pager.getCurrentItem());
        viewer.findViewById(R.id.image_viewer_close).performClick();
        // The close button finishes the activity.
        assertTrue(viewer.isFinishing());
    }
}
