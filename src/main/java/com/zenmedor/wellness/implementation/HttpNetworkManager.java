package com.zenmedor.wellness.implementation;

import java.nio.charset.StandardCharsets;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.networks.http.HttpPacketManager;
import m.client.android.library.core.view.AbstractActivity;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app server's HTTP exchange, named by a server's class in the settings: a page's data goes as
 * the JSON body of a request to the server's URL plus the request's path (trCode); the answer's
 * body goes back to the page that asked.
 */
public class HttpNetworkManager extends AsyncHttpNetwork {

	/**
	 * @param connUrl an address of its own, or "" for the server's URL plus the path
	 */
	@Override
	public void requestData(String connUrl, DataHandler data, String callBackFuncName, Object callerObject, NetReqOptions netReqOptions) {
		int seq = HttpPacketManager.getInstance().putPacketInfo(netReqOptions.trCode, netReqOptions, callBackFuncName, null, callerObject);
		if (connect(seq)) {
			JSONObject header = setRequestHttpHeader(connUrl, netReqOptions, seq);
			requestAndReceiveData(connUrl, header, null, setRequestData(header, data, netReqOptions, seq), netReqOptions, seq);
		}
	}

	@Override
	public JSONObject setRequestHeader(String url, int seq, NetReqOptions netReqOptions) {
		return setRequestHttpHeader(url, netReqOptions, seq);
	}

	@Override
	public JSONObject setRequestHttpHeader(String connUrl, NetReqOptions netReqOptions, int seq) {
		try {
			return new JSONObject().put("Content-Type", "application/json; charset=" + _encoding);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	@Override
	public String setRequestData(JSONObject httpHeader, DataHandler data, NetReqOptions netReqOptions, int seq) {
		return data == null ? "" : new String(data.array(), StandardCharsets.UTF_8);
	}

	@Override
	public void getResponseData(Header[] headers, String content, int seq) {
		HttpPacketManager packets = HttpPacketManager.getInstance();
		AbstractActivity caller = (AbstractActivity) packets.getCallerObject(seq);
		NetReqOptions options = packets.getNetworkOptions(seq);
		String callBackFuncName = packets.getCallBackFunctionName(seq);
		packets.removePacketInfo(seq);
		caller.responseData(0, options.trCode, callBackFuncName, content, options);
	}

	@Override
	public void handlingError(int errorCode, String errMessage, int seq) {
		HttpPacketManager packets = HttpPacketManager.getInstance();
		AbstractActivity caller = (AbstractActivity) packets.getCallerObject(seq);
		NetReqOptions options = packets.getNetworkOptions(seq);
		packets.removePacketInfo(seq);
		caller.handlingError(options.targetServerName, options.trCode, String.valueOf(errorCode), errMessage, options);
	}

	@Override
	public void disconnect() {
		netDisconnect();
	}
}
