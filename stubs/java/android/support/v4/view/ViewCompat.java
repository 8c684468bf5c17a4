// Stands in for the Android support library class android.support.v4.view.ViewCompat (called by the
// ViewPropertyObjectAnimator library), built on the framework class android.view.View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
