// Stands in for the Android support library class android.support.v7.widget.GridLayoutManager: a
// LinearLayoutManager whose items the RecyclerView stand-in places spanCount to a row (framework class: none).
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        mSpanCount = Math.max(1, spanCount);
    }
}
