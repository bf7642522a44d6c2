package com.zenmedor.wellness.listener;

/**
 * Receives a band reply read for the app itself: 51 the history date list, 52 a day read, 2 the
 * current values.
 */
public interface OnBluetoothNetworkListener {
	void onResult(int code, String message);
}
