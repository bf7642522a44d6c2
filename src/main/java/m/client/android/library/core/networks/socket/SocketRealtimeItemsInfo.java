package m.client.android.library.core.networks.socket;

import m.client.android.library.core.model.NetReqOptions;

/**
 * One realtime registration: the request options whose tagId names it.
 */
public class SocketRealtimeItemsInfo {

	private final NetReqOptions netOptions;

	public SocketRealtimeItemsInfo(NetReqOptions netOptions) {
		this.netOptions = netOptions;
	}

	public NetReqOptions getNetOptions() {
		return netOptions;
	}
}
