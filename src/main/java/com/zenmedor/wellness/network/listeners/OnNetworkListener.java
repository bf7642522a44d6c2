package com.zenmedor.wellness.network.listeners;

import com.zenmedor.wellness.network.networks.http.SBHttpResult;

/**
 * Receives the answer to a server request; networkType is the request's path.
 */
public interface OnNetworkListener {
	void onNetworkEvent(String requestId, SBHttpResult result, String networkType, String message);
}
