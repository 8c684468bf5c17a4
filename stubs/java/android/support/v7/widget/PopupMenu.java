// Stands in for the Android support library class android.support.v7.widget.PopupMenu, built like the
// framework's android.widget.PopupMenu on its menu and popup helper classes.
package android.support.v7.widget;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
    private final Context mContext;
    private final MenuBuilder mMenu;
    private final MenuPopupHelper mPopup;

    public PopupMenu(Context context, View anchor) {
        mContext = context;
        mMenu = new MenuBuilder(context);
        mPopup = new MenuPopupHelper(context, mMenu, anchor);
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void inflate(int menuRes) {
        new MenuInflater(mContext).inflate(menuRes, mMenu);
    }

    public void setGravity(int gravity) {
        mPopup.setGravity(gravity);
    }
}
