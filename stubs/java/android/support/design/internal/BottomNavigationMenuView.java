// Stands in for the Android support library class android.support.design.internal.BottomNavigationMenuView,
// built on the framework class android.widget.LinearLayout: one BottomNavigationItemView per menu item.
package android.support.design.internal;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

public class BottomNavigationMenuView extends LinearLayout {
    private boolean mShiftingMode = true;

    public BottomNavigationMenuView(Context context) {
        super(context);
    }

    public void buildMenuView(Menu menu, View.OnClickListener onItemClick) {
        removeAllViews();
        mShiftingMode = menu.size() > 3;
        boolean checked = false;
        for (int i = 0; i < menu.size(); i++)
            checked |= menu.getItem(i).isChecked();
        if (!checked && menu.size() > 0)
            menu.getItem(0).setChecked(true);
        for (int i = 0; i < menu.size(); i++) {
            BottomNavigationItemView item = new BottomNavigationItemView(getContext());
            item.setShiftingMode(mShiftingMode);
            item.initialize(menu.getItem(i));
            item.setOnClickListener(onItemClick);
            // Equal weights give every item the same width in this stub. In shifting mode the
            // library gives the checked item more width than the others.
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void updateMenuView() {
        for (int i = 0; i < getChildCount(); i++) {
            BottomNavigationItemView item = (BottomNavigationItemView) getChildAt(i);
            item.initialize(item.getItemData());
        }
    }
}
