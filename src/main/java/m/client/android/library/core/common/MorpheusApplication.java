package m.client.android.library.core.common;

import android.app.Application;

/**
 * Application base: hands the application context to CommonLibHandler.
 */
public class MorpheusApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CommonLibHandler.getInstance().setApplicationContext(getApplicationContext());
	}
}
