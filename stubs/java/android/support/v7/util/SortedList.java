// Stands in for the Android support library class android.support.v7.util.SortedList (only its Callback, the
// base of the project's SortedListAdapterCallback); plain Java, no framework class needed.
package android.support.v7.util;

public class SortedList<T> {
    public static abstract class Callback<T2> {
        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);

        public abstract void onMoved(int fromPosition, int toPosition);

        public abstract void onChanged(int position, int count);

        public void onChanged(int position, int count, Object payload) {
            onChanged(position, count);
        }
    }
}
