// Stands in for the Android support library class android.support.v7.widget.CardView, built on the framework
// class android.widget.FrameLayout with a rounded white background unless android:background is given.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(4 * getResources().getDisplayMetrics().density);
            setBackground(background);
        }
    }

    public void setCardBackgroundColor(int color) {
        Drawable background = getBackground();
        if (background instanceof GradientDrawable)
            ((GradientDrawable) background.mutate()).setColor(color);
        else
            setBackgroundColor(color);
    }
}
