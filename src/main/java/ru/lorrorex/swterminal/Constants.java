/*
 * Holds the app's shared string constants and small device helpers. about_app builds a multi-line
 * version text from string resources and package info. getScreenSizeName and isLargeTablet both
 * read the masked screenLayout size bits from the current configuration.
 */
package ru.lorrorex.swterminal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class Constants {

    public static final String AUTHTYPE_PHOTO = "photo";
    public static final String AUTHTYPE_SONIC = "sonic";
    public static final String AUTHTYPE_CASH = "cash";

    public static final String ENDPOINT_URL = "https://api.example";

    /**
     * Name of the SharedPreferences file; the PREFS_ keys below are looked up inside it.
     */
    public static final String PREFS = "schoolwallet";

    //shift info prefs
    public static final String PREFS_SHIFTID = "shiftid";
    public static final String PREFS_SHIFT_SUBID = "shift_subid";

    // push command
    public static final String PUSH_PRINT_COMMAND = "print";

    public static final String CASH_PAYMENT_ID = "9999999";

    public static final String CURRENCY = "RUB";


    /**
     * Lines are added in a fixed order: app name, app version, then two library versions with
     * fixed numbers, each ending in a newline.
     */
    public static String about_app(Context context) {
        StringBuilder res = new StringBuilder()
                .append(context.getString(R.string.app_name))
                .append("\n");
        try {
            String appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            res.append(context.getString(R.string.all_app_version))
                    .append(" ")
                    .append(appVer)
                    .append("\n");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the result holds only the app name line, and the
            // library version lines are skipped too.
            return res.toString();
        }

        res.append(context.getString(R.string.all_api_lib_version))
                .append(" ")
                .append("1.45")
                .append("\n");
        res.append(context.getString(R.string.all_nsc_lib_version))
                .append(" ")
                .append("2.13")
                .append("\n");
        return res.toString();
    }

    public static String getScreenSizeName(Context context) {
        // Masking keeps only the size bits of screenLayout and drops the other layout flags that
        // share the field.
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                return "undefined";
            default:
                return "unknown";
        }
    }

    public static boolean isLargeTablet(Context context) {
        // True for the large (3) and xlarge (4) buckets; for example, a masked value of 2 (normal)
        // gives false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
