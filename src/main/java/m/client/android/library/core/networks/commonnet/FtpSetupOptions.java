package m.client.android.library.core.networks.commonnet;

/**
 * Options of an FTP connection; a negative timeout keeps the client's default.
 */
public class FtpSetupOptions {

	/** Report transfer progress through a copy-stream listener. */
	public boolean isUseTransInfo = false;
	/** Seconds between keep-alives on the control connection during a transfer. */
	public long keepAliveTimeout = -1;
	/** Milliseconds to wait for a keep-alive reply. */
	public int controlKeepAliveReplyTimeout = -1;
}
