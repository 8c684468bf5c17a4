// Stand-in for ScrollingPagerIndicator (ru.tinkoff.scrollingpagerindicator): draws one dot per pager
// page, at most five at a time in a window that follows the current page, the current one larger and white.
package ru.tinkoff.scrollingpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Reads the page count and current page from the attached pager on each measure and draw, and
 * redraws only when a page is selected, so the dots jump between pages rather than following a
 * swipe.
 */
public class ScrollingPagerIndicator extends View {

    private static final int VISIBLE_DOTS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp = getResources().getDisplayMetrics().density;
    private static final int STEP = 14;
    private ViewPager pager;

    public ScrollingPagerIndicator(Context context) {
        this(context, null);
    }

    public ScrollingPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        requestLayout();
        invalidate();
    }

    private int count() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (Math.min(count(), VISIBLE_DOTS) * STEP * dp), widthMeasureSpec),
                resolveSize((int) (10 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count(), current = count == 0 ? 0 : pager.getCurrentItem();
        int shown = Math.min(count, VISIBLE_DOTS);
        int first = Math.max(0, Math.min(current - VISIBLE_DOTS / 2, count - shown));
        float x = (getWidth() - (shown - 1) * STEP * dp) / 2f;
        for (int i = first; i < first + shown; i++, x += STEP * dp) {
            paint.setColor(i == current ? Color.WHITE : 0x80FFFFFF);
            canvas.drawCircle(x, getHeight() / 2f, (i == current ? 5 : 3) * dp, paint);
        }
    }
}
