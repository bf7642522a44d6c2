package com.zenmedor.wellness.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenmedor.wellness.listener.OnSynchronizeListener;
import com.zenmedor.wellness.synch.SynchronizeManager;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.library.plugin.fit.service.FitHandler;

import org.json.JSONObject;

/**
 * Syncs the band's data to the server when asked (the page, the boot or the sync alarm): the
 * whole history until a first sync has completed, then what is new. The end reloads the page's
 * data; a band error is reported to the page.
 */
public class SynchService extends Service implements OnSynchronizeListener {

	public static final String COMMAND = "COMMAND";
	public static final String MANUAL_SYNCH = "MANUAL_SYNCH";
	public static final String AUTO_SYNCH = "AUTO_SYNCH";
	public static final String BOOT_START_SERVICE = "BOOT_START_SERVICE";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SynchronizeManager manager = SynchronizeManager.getInstance(this);
		if (!manager.isSynching()) {
			manager.setSynchronizeListener(this);
			manager.startSynch(!"true".equals(CommonLibUtil.getUserConfigInfomation("INITIAL_INSERT_COMPLETE", this)));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onStartSynchronize() {
	}

	@Override
	public void onFinshAllSynchronize() {
		FitHandler.getInstance().callBackAfterSynch();
		stopSelf();
	}

	@Override
	public void onBandSynchError(int count, int total) {
		try {
			FitHandler.getInstance().actionFit(this, 9091, new JSONObject().put("count", count).put("total", total).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopSelf();
	}
}
