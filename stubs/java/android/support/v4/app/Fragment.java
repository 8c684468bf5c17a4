// Stands in for the Android support library class android.support.v4.app.Fragment, built on the framework
// class android.app.Fragment (lifecycle, getActivity, getContext, setUserVisibleHint... come from it).
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
