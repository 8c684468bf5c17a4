// Stands in for the Android support library class android.support.design.widget.NavigationView, built on the
// framework ScrollView and menu: header from app:headerLayout, menu from app:menu (attrs the app declares);
// one row per visible item (submenu title, then its items), rebuilt on every menu change.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

public class NavigationView extends ScrollView {
    private final LinearLayout mList;
    private final View mHeader;
    private final MenuBuilder mMenu;
    private OnNavigationItemSelectedListener mListener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        addView(mList);
        int header = resourceAttribute(attrs, "headerLayout");
        mHeader = header == 0 ? null : LayoutInflater.from(context).inflate(header, mList, false);
        if (mHeader != null)
            mList.addView(mHeader);
        mMenu = new MenuBuilder(context) {
            @Override
            public void onItemsChanged(boolean structureChanged) {
                super.onItemsChanged(structureChanged);
                mList.removeViews(mHeader == null ? 0 : 1, mList.getChildCount() - (mHeader == null ? 0 : 1));
                addRows(this);
            }
        };
        // Only headerLayout and menu are read. The library also applies itemIconTint,
        // itemTextColor and itemBackground, and tints icons by default, so icons show untinted
        // here.
        int menu = resourceAttribute(attrs, "menu");
        if (menu != 0)
            new MenuInflater(context).inflate(menu, mMenu);
    }

    // The resource an attribute of the given name (any namespace) refers to, or 0.
    static int resourceAttribute(AttributeSet attrs, String name) {
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++)
            if (name.equals(attrs.getAttributeName(i)))
                return attrs.getAttributeResourceValue(i, 0);
        return 0;
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }

    public View getHeaderView(int index) {
        return index == 0 ? mHeader : null;
    }

    public Menu getMenu() {
        return mMenu;
    }

    private void addRows(Menu menu) {
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible())
                continue;
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(padding);
            row.setPadding(padding, padding, padding, padding);
            mList.addView(row);
            if (item.hasSubMenu())
                addRows(item.getSubMenu());
            else
                row.setOnClickListener(v -> {
                    // This stub ignores the listener's result and never marks the item checked.
                    // The library checks a checkable item when its listener returns true.
                    if (mListener != null)
                        mListener.onNavigationItemSelected(item);
                });
        }
    }
}
