// Stands in for the Android support library class android.support.v4.widget.SwipeRefreshLayout, built on the
// framework class android.widget.FrameLayout (the app only declares a field of this type).
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
