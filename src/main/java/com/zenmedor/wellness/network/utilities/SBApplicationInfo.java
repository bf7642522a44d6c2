/*
 * Reads the running app's own version name and checks whether a given package is installed, both
 * through the PackageManager of the passed Context.
 */
package com.zenmedor.wellness.network.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class SBApplicationInfo {

    /**
     * Returns the versionName of the caller's own package, or null when the lookup throws
     * NameNotFoundException.
     */
    public static String getAppVersionName(Context context) {

        String versionName = null;

        try {
            PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = i.versionName;

        } catch (PackageManager.NameNotFoundException e) {

        }

        return versionName;

    }

    public static boolean installAppCheck(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        // Flags 0 asks for plain PackageInfo entries. The scan stops at the first packageName
        // equal to the argument and returns false when none matches.
        List<PackageInfo> packList = packageManager.getInstalledPackages(0);

        boolean packageCheck = false;

        for (int i = 0; i < packList.size(); i++) {
            PackageInfo packInfo = (PackageInfo) packList.get(i);
             if (packInfo.packageName.equals(packageName)) {// 설치되어 있다면..
                packageCheck = true;
                break;
            }
        }
        return packageCheck;
    }

}
