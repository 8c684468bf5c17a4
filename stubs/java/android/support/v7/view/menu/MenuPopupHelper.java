// Stands in for the Android support library class android.support.v7.view.menu.MenuPopupHelper, built on the
// framework class com.android.internal.view.menu.MenuPopupHelper (setForceShowIcon, setGravity, show).
package android.support.v7.view.menu;

import android.content.Context;
import android.view.View;

public class MenuPopupHelper extends com.android.internal.view.menu.MenuPopupHelper {
    public MenuPopupHelper(Context context, MenuBuilder menu, View anchorView) {
        super(context, menu, anchorView);
    }
}
