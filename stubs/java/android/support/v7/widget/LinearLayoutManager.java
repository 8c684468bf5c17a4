// Stands in for the Android support library class android.support.v7.widget.LinearLayoutManager: it holds the
// orientation and direction the RecyclerView stand-in lays its items out with (framework class: none).
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    final int mOrientation;
    boolean mReverseLayout;
    boolean mStackFromEnd;
    int mSpanCount = 1;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        mOrientation = orientation;
        mReverseLayout = reverseLayout;
    }

    public void setReverseLayout(boolean reverseLayout) {
        mReverseLayout = reverseLayout;
        if (mRecyclerView != null)
            mRecyclerView.requestLayout();
    }

    public void setStackFromEnd(boolean stackFromEnd) {
        mStackFromEnd = stackFromEnd;
        if (mRecyclerView != null)
            mRecyclerView.requestLayout();
    }

    public int findFirstVisibleItemPosition() {
        return mRecyclerView == null ? RecyclerView.NO_POSITION : mRecyclerView.firstVisiblePosition();
    }
}
