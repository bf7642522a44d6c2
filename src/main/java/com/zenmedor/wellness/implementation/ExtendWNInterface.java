package com.zenmedor.wellness.implementation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;

import com.zenmedor.wellness.BaseActivity;

import java.util.Arrays;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.view.AbstractActivity;

/**
 * The app's own interface class, named in the settings as extInterface.
 */
public class ExtendWNInterface extends AbstractInterface {

	/** The page function that BaseActivity calls with a permission result. */
	public static String permissionCallback = null;

	/** The permissions a page may ask for, and the request code BaseActivity answers for each. */
	private static final String[] PERMISSIONS = { Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE };
	private static final int[] REQUEST_CODES = { BaseActivity.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION,
			BaseActivity.PERMISSION_REQUEST_RECEIVE_SMS, BaseActivity.PERMISSION_REQUEST_READ_CONTACTS,
			BaseActivity.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE };

	public ExtendWNInterface(AbstractActivity callerObject, WebView webview) {
		super(callerObject, webview);
	}

	/**
	 * Asks for one of the permissions above; the page's callback gets {"status":"OK"|"FAIL"},
	 * at once when the permission is already held.
	 */
	public void wnRequestPermission(String permission, String callback) {
		permissionCallback = callback;
		int code = REQUEST_CODES[Arrays.asList(PERMISSIONS).indexOf(permission)];
		if (ContextCompat.checkSelfPermission(callerObject, permission) == PackageManager.PERMISSION_GRANTED) {
			callerObject.onRequestPermissionsResult(code, new String[] { permission }, new int[] { PackageManager.PERMISSION_GRANTED });
		} else {
			ActivityCompat.requestPermissions(callerObject, new String[] { permission }, code);
		}
	}
}
