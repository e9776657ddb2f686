/*
 * Lists installed packages whose name contains the biz.mitetra filter. It reads them from the
 * Android PackageManager and wraps each match in a MyPackageInfo holding its label and package
 * name. BookListManager matches those package names against book ids.
 */
package biz.mitetra.neobook.booklist;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class MyPackageManager {
    final PackageManager packageManager;
    /**
     * This is a substring match, so a name such as "com.biz.mitetra.x" also counts.
     */
    private final String FILTER = "biz.mitetra";

    public MyPackageManager(Context context) {
        this.packageManager = context.getPackageManager();
    }

    public ArrayList<MyPackageInfo> getInstalledBooks() {
        // Gives a list that may be empty but is never null, and it always leaves out packages that
        // have no version name.
        return getInstalledApps(false);
    }

    private ArrayList<MyPackageInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<MyPackageInfo> res = new ArrayList<MyPackageInfo>();
        List<PackageInfo> packs = packageManager.getInstalledPackages(0);
        for (PackageInfo p : packs) {
            // With getSysPackages false, packages whose versionName is null are dropped before the
            // name filter. Only appname and packagename are filled in each result, so versionName
            // and versionCode keep their defaults.
            if (!getSysPackages && (p.versionName == null)) {   // Skip packages without a version name
                continue;
            } else if (!p.packageName.contains(FILTER)) {
                continue;
            }
            MyPackageInfo newInfo = new MyPackageInfo();
            newInfo.appname = p.applicationInfo.loadLabel(packageManager).toString();
            newInfo.packagename = p.packageName;
            res.add(newInfo);
        }
        return res;
    }

}
