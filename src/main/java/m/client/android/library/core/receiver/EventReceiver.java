/*
 * Forwards screen on and screen off broadcasts to the web content of the top screen. When the
 * topmost activity tracked by ActivityHistoryManager is a MainActivity, its current web view runs
 * the page's JavaScript onResume() or onPause().
 */
package m.client.android.library.core.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.MainActivity;

public class EventReceiver extends BroadcastReceiver {
	static String TAG = EventReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.print(intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			PLog.i(TAG, Intent.ACTION_SCREEN_ON);
			// 화면이 켜졌을때 이벤트 넘겨줌

			Activity act = ActivityHistoryManager.getInstance().getTopActivity();
			// If the history is empty or the top activity is of another type, no script runs.
			if (act != null && act instanceof MainActivity) {
				((MainActivity) act).getCurrentMPWebView().loadUrl("javascript:onResume();");
			}

		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			PLog.i(TAG, Intent.ACTION_SCREEN_OFF);
			// 화면이 꺼졌을때 이벤트 넘겨줌

			Activity act = ActivityHistoryManager.getInstance().getTopActivity();
			if (act != null && act instanceof MainActivity) {
				((MainActivity) act).getCurrentMPWebView().loadUrl("javascript:onPause();");
			}
		}
	}
}
