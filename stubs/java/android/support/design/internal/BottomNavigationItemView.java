// Stands in for the Android support library class android.support.design.internal.BottomNavigationItemView,
// built on the framework class android.widget.LinearLayout: icon over title, dimmed when unchecked.
package android.support.design.internal;

import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomNavigationItemView extends LinearLayout {
    private final ImageView mIcon;
    private final TextView mLabel;
    private MenuItem mItemData;
    private boolean mShiftingMode;

    public BottomNavigationItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mIcon = new ImageView(context);
        mLabel = new TextView(context);
        addView(mIcon);
        addView(mLabel);
    }

    public void initialize(MenuItem itemData) {
        mItemData = itemData;
        setId(itemData.getItemId());
        mIcon.setImageDrawable(itemData.getIcon());
        mLabel.setText(itemData.getTitle());
        setVisibility(itemData.isVisible() ? VISIBLE : GONE);
        setChecked(itemData.isChecked());
    }

    public MenuItem getItemData() {
        return mItemData;
    }

    public void setShiftingMode(boolean enabled) {
        mShiftingMode = enabled;
        setChecked(isSelected());
    }

    public void setChecked(boolean checked) {
        setSelected(checked);
        // This stub dims unchecked items to 60% alpha, while the library colours icon and label
        // through tint lists instead.
        setAlpha(checked ? 1f : 0.6f);
        mLabel.setVisibility(checked || !mShiftingMode ? VISIBLE : GONE);
    }
}
