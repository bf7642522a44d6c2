/*
 * Declares three calls a networked screen implements for one transaction code: sending data,
 * receiving a result code and message, and handling an error, each carrying the request's
 * NetReqOptions.
 */
package m.client.android.library.core.view;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;

public interface IActivityNetworkable {
	void requestData(String trCode, String bindData, DataHandler dhSendData, NetReqOptions netReqOptions);

	void responseData(int nDataType, String trCode, String resultCode, String resultMsg, NetReqOptions netReqOptions);

	void handlingError(String callerServerName, String trCode, String errCode, String errMessage, NetReqOptions netReqOptions);
}
