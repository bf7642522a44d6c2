package com.zenmedor.wellness.listener;

/**
 * Follows a sync of band data to the server.
 */
public interface OnSynchronizeListener {
	void onStartSynchronize();

	void onFinshAllSynchronize();

	void onBandSynchError(int count, int total);
}
