// Stands in for the Android support library class android.support.design.widget.BottomNavigationView, built
// on the framework FrameLayout and menu: menu from app:menu (an attr the app declares); child 0 is the
// BottomNavigationMenuView, rebuilt when items are added or removed.
package android.support.design.widget;

import android.content.Context;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.android.internal.view.menu.MenuBuilder;

public class BottomNavigationView extends FrameLayout {
    private final BottomNavigationMenuView mMenuView;
    private final MenuBuilder mMenu;
    private OnNavigationItemSelectedListener mListener;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMenuView = new BottomNavigationMenuView(context);
        addView(mMenuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mMenu = new MenuBuilder(context) {
            @Override
            public void onItemsChanged(boolean structureChanged) {
                super.onItemsChanged(structureChanged);
                if (structureChanged)
                    mMenuView.buildMenuView(this, v -> select(((BottomNavigationItemView) v).getItemData()));
                else
                    mMenuView.updateMenuView();
            }
        };
        // Only app:menu is read here. The library also applies attributes such as itemIconTint,
        // itemTextColor and itemBackground, which this stub ignores.
        int menu = NavigationView.resourceAttribute(attrs, "menu");
        if (menu != 0)
            new MenuInflater(context).inflate(menu, mMenu);
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setSelectedItemId(int itemId) {
        MenuItem item = mMenu.findItem(itemId);
        if (item != null)
            select(item);
    }

    private void select(MenuItem item) {
        if (mListener != null && !mListener.onNavigationItemSelected(item))
            return;
        for (int i = 0; i < mMenu.size(); i++)
            mMenu.getItem(i).setChecked(mMenu.getItem(i) == item);
    }
}
