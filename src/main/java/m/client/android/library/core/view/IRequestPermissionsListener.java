/*
 * Two callbacks: one for a granted permission, one for a denied one.
 */
package m.client.android.library.core.view;

public interface IRequestPermissionsListener {
	void permissionGranted();

	void permissionDenied();
}
