package m.client.library.plugin.fit.service;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A background thread that runs posted tasks one after another, in order.
 */
public class WorkerThread extends HandlerThread {

	private Handler handler;

	public WorkerThread(String name) {
		super(name);
	}

	/** Call once after start(). */
	public void prepareHandler() {
		handler = new Handler(getLooper());
	}

	public void postTask(Runnable task) {
		handler.post(task);
	}

	public void postAtFrontOfQueue(Runnable task) {
		handler.postAtFrontOfQueue(task);
	}
}
