// Stands in for the Android support library class android.support.constraint.ConstraintLayout, built on the
// framework class android.widget.RelativeLayout (children use RelativeLayout's android:layout_* rules).
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ConstraintLayout extends RelativeLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
