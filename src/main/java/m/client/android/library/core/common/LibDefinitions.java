/*
 * Holds one shared set of five network error texts, filled from the app's string resources by
 * setLibDefinitionsMessage. Until it is called, every field is null, and a later call overwrites
 * all five.
 */
package m.client.android.library.core.common;

import android.content.Context;

import m.client.android.library.core.utils.CommonLibUtil;

/**
 * Network error messages shown to pages, read from the app's strings.
 */
public class LibDefinitions {

	public static class Messages {
		public String ERROR_MSG_CANT_FIND_NETWORK;
		public String ERROR_MSG_WAITING_TIMEOUT;
		public String ERROR_MSG_TRANSFERING_NETWORK;
		public String ERROR_MSG_INTERNAL_NETWORK;
		public String ERROR_MSG_URL_ERROR;
	}

	/**
	 * The reference is final, but its public fields stay writable by any caller.
	 */
	public static final Messages messages = new Messages();

	/**
	 * Each field takes whatever CommonLibUtil.getResourceString returns for its resource name
	 * under this context.
	 */
	public static void setLibDefinitionsMessage(Context context) {
		messages.ERROR_MSG_CANT_FIND_NETWORK = CommonLibUtil.getResourceString(context, "mp_network_connection_error");
		messages.ERROR_MSG_WAITING_TIMEOUT = CommonLibUtil.getResourceString(context, "mp_network_timeout");
		messages.ERROR_MSG_TRANSFERING_NETWORK = CommonLibUtil.getResourceString(context, "mp_network_error");
		messages.ERROR_MSG_INTERNAL_NETWORK = CommonLibUtil.getResourceString(context, "mp_addon_net_error_msg_internal_network1");
		messages.ERROR_MSG_URL_ERROR = CommonLibUtil.getResourceString(context, "mp_network_url_error");
	}
}
