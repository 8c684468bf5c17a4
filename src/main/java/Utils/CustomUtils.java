/*
 * Tints the spinning drawable of an indeterminate progress bar, in the primary colour unless a
 * colour resource is given.
 */
package Utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import com.jalneren.capitan.R;

public class CustomUtils {

    // tints the spinner of a progress bar in the app's primary colour
    public static void changeProgressBarColor(ProgressBar progressBar, Context context) {
        changeProgressBarColor(progressBar, context, R.color.colorPrimary);
    }

    public static void changeProgressBarColor(ProgressBar progressBar, Context context, int colorRes) {
        // SRC_IN paints the colour only where the drawable is opaque, so the spinner keeps its
        // shape and changes colour.
        progressBar.getIndeterminateDrawable().setColorFilter(
                context.getResources().getColor(colorRes), PorterDuff.Mode.SRC_IN);
    }
}
