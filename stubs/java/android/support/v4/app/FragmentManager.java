// Stands in for the Android support library class android.support.v4.app.FragmentManager, built on the
// framework class android.app.FragmentManager (the activity's fragment manager it wraps).
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager mFragmentManager;

    public FragmentManager(android.app.FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }
}
