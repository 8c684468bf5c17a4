// Stands in for the Android support library class android.support.v7.widget.DefaultItemAnimator; the
// RecyclerView stand-in does not animate item changes, so it has no members.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
