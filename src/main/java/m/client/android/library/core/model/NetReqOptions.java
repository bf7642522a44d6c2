/*
 * Carries one page request's settings as public, writable fields. The constructor stores all but
 * trCode exactly as given, in field order and without checks.
 */
package m.client.android.library.core.model;

import java.io.Serializable;

/**
 * Options of one network request made from a page; trCode is set by the request path.
 */
public class NetReqOptions implements Serializable {

	public boolean encrypt;
	public boolean indicator;
	public String indicatorMsg;
	public boolean dummy;
	public int callerClassId;
	public String targetServerName;
	public String retargetUrl;
	public String recvTemplate;
	public boolean cancelable;
	public String tagId;
	public int timeOut;
	public String method;
	public String userData;
	public String href;
	/**
	 * Not a constructor argument, so it is null until assigned.
	 */
	public String trCode;

	/**
	 * Fourteen arguments whose order matches the field declarations; swapping two same-typed ones,
	 * such as the strings, compiles silently.
	 */
	public NetReqOptions(boolean encrypt, boolean indicator, String indicatorMsg, boolean dummy, int callerClassId,
			String targetServerName, String retargetUrl, String recvTemplate, boolean cancelable, String tagId,
			int timeOut, String method, String userData, String href) {
		this.encrypt = encrypt;
		this.indicator = indicator;
		this.indicatorMsg = indicatorMsg;
		this.dummy = dummy;
		this.callerClassId = callerClassId;
		this.targetServerName = targetServerName;
		this.retargetUrl = retargetUrl;
		this.recvTemplate = recvTemplate;
		this.cancelable = cancelable;
		this.tagId = tagId;
		this.timeOut = timeOut;
		this.method = method;
		this.userData = userData;
		this.href = href;
	}
}
