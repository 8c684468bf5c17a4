/*
 * Each getter loads its IRANSans variant the first time it is called. The Typeface is cached in a
 * static field, and every later call returns that same instance for the life of the process.
 */
package Utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's IRANSans fonts from assets/fonts, loaded once and kept.
 */
public class Fonts {

    /**
     * The cache is static, so a font loaded through one Context is reused for every other caller.
     */
    private static Typeface iranSans;
    private static Typeface iranSansBold;
    private static Typeface iranSansFaNum;
    private static Typeface iranSansFaNumBold;

    public static Typeface get_iran_sans_font(Context context) {
        if (iranSans == null)
            iranSans = load(context, "IRANSansMobile");
        return iranSans;
    }

    public static Typeface get_iran_sans_bold_font(Context context) {
        if (iranSansBold == null)
            iranSansBold = load(context, "IRANSansMobile_Bold");
        return iranSansBold;
    }

    public static Typeface get_iran_sans_fa_num_font(Context context) {
        if (iranSansFaNum == null)
            iranSansFaNum = load(context, "IRANSansMobile(FaNum)");
        return iranSansFaNum;
    }

    public static Typeface get_iran_sans_fa_num_bold_font(Context context) {
        if (iranSansFaNumBold == null)
            iranSansFaNumBold = load(context, "IRANSansMobile(FaNum)_Bold");
        return iranSansFaNumBold;
    }

    private static Typeface load(Context context, String name) {
        // The name becomes an asset path, for example "fonts/IRANSansMobile_Bold.ttf", and the
        // file must exist under assets/fonts with exactly that name.
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
    }
}
