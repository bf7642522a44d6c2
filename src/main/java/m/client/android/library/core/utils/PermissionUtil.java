/*
 * Checks runtime permissions for an AbstractActivity and asks the system only for those not yet
 * granted. It also maps a method name to the permissions it needs and tests a grant-result array.
 * getNecessaryPermissions can supply the array that checkPermissions takes. verifyPermissions
 * tests int results of the kind such a request produces.
 */
package m.client.android.library.core.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;

import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IRequestPermissionsListener;

public class PermissionUtil {
    public static final int REQUEST_PERMISSION_STATE = 999;

    public static boolean verifyPermissions(int[] grantResults) {
        // An empty array counts as not granted, so a result with no entries never reads as
        // success.
        if (grantResults.length < 1) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkPermissions(AbstractActivity activty, String[] permissions, int requestCode, IRequestPermissionsListener permissionsListener) {
        ArrayList<String> deniedPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(activty, permission) != PermissionChecker.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        // Only the denied subset is requested. When nothing is denied, the listener is called at
        // once on the caller's thread. The method returns true in both cases.
        if (deniedPermissions.size() > 0) {
            String[] requestPermissions = new String[deniedPermissions.size()];
            requestPermissions = deniedPermissions.toArray(requestPermissions);
            ActivityCompat.requestPermissions(activty, requestPermissions, requestCode);
        } else {
            permissionsListener.permissionGranted();
        }
        return true;
    }

    public static String[] getNecessaryPermissions(String method) {
        method = method.toUpperCase();
        String[] permissions = null;
        // Matching is by substring on the upper-cased name, and the first branch that matches
        // wins. For example, "saveMediaFile" hits MEDIA before FILE and gets camera plus storage.
        // A name that matches nothing returns null.
        if (method.contains("MEDIA")) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (method.contains("SMS")) {
            permissions = new String[]{Manifest.permission.SEND_SMS};
        } else if (method.contains("DB") || method.contains("ZIP") || method.contains("FILE")) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return permissions;
    }
}
