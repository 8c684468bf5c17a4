// Stands in for the Android support library class android.support.v4.content.PermissionChecker (called by the
// Dexter library), built on the framework class android.content.Context.
package android.support.v4.content;

import android.content.Context;

public final class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
