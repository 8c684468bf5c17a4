// Stands in for the Android support library class android.support.v4.view.GravityCompat, built on the
// framework class android.view.Gravity.
package android.support.v4.view;

import android.view.Gravity;

public final class GravityCompat {
    public static final int END = Gravity.END;
}
