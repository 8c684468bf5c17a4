// Stands in for the Android support library class android.support.v7.view.menu.MenuBuilder, built on the
// framework class com.android.internal.view.menu.MenuBuilder (the menu behind the framework's PopupMenu).
package android.support.v7.view.menu;

import android.content.Context;

public class MenuBuilder extends com.android.internal.view.menu.MenuBuilder {
    public MenuBuilder(Context context) {
        super(context);
    }
}
