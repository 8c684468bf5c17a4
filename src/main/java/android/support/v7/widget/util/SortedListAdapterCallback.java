/*
 * Forwards each change a SortedList reports to the matching notify call on a RecyclerView adapter,
 * so the list view updates and animates only the affected rows. Subclasses still supply the
 * ordering and identity checks that SortedList.Callback declares abstract.
 */
package android.support.v7.widget.util;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;

/**
 * Sorted list callback that forwards list change events to the given adapter.
 */
public abstract class SortedListAdapterCallback<T2> extends SortedList.Callback<T2> {
    /**
     * Receives every forwarded notification; the positions and counts it gets are the sorted
     * list's own, passed through unchanged.
     */
    final RecyclerView.Adapter mAdapter;

    public SortedListAdapterCallback(RecyclerView.Adapter adapter) {
        this.mAdapter = adapter;
    }

    @Override
    public void onInserted(int position, int count) {
        this.mAdapter.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        this.mAdapter.notifyItemRangeChanged(position, count, payload);
    }

    @Override
    public void onRemoved(int position, int count) {
        this.mAdapter.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        this.mAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The two values are handed on as start position and item count of the changed range, with no
     * payload.
     */
    @Override
    public void onChanged(int fromPosition, int toPosition) {
        this.mAdapter.notifyItemRangeChanged(fromPosition, toPosition);
    }
}
