package biz.mitetra.neobook.booklist;

import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Holds information on a particular application.
 */
class MyPackageInfo {

    /** The application name. */
    String appname = "";
    /** The package name. */
    String packagename = "";
    /** The version name. */
    String versionName = "";
    /** The version number. */
    int versionCode = 0;
    Drawable icon;

    /**
     * Prints the output to LogCat.
     */
    void prettyPrint() {
        // Logs only the app name and package name, at verbose level.
        Log.v("packageInfo",appname + "  " + packagename );
    }
}
