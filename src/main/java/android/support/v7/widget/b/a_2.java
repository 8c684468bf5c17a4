package android.support.v7.widget.b;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;

/**
 * Sorted list callback that forwards list change events to the given adapter.
 */
public abstract class a_2<T2> extends SortedList.Callback<T2> {
    /**
     * Every change event received from the sorted list is passed straight to this adapter, so its
     * positions must match the list's indices.
     */
    final RecyclerView.Adapter a;

    /**
     * The adapter is stored once and never replaced, so this callback stays bound to that one
     * adapter.
     */
    public a_2(RecyclerView.Adapter adapter) {
        this.a = adapter;
    }

    @Override
    public void a(int position, int count) {
        this.a.c(position, count);
    }

    @Override
    public void a(int position, int count, Object payload) {
        this.a.a(position, count, payload);
    }

    @Override
    public void b(int position, int count) {
        this.a.d(position, count);
    }

    @Override
    public void c(int fromPosition, int toPosition) {
        this.a.b(fromPosition, toPosition);
    }

    @Override
    public void d(int fromPosition, int toPosition) {
        this.a.a(fromPosition, toPosition);
    }
}
