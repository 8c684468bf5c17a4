// Stands in for the Android support library class android.support.v4.app.FragmentActivity, built on the
// framework class android.app.Activity; only Glide names it (an overload and an instanceof test).
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
