package m.client.android.library.core.lws.webserver;

import android.content.Context;

import java.net.InetAddress;

import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

import m.client.android.library.core.utils.PLog;

/**
 * The local web server: serves the app's pages and assets through HomePageHandler on the loopback
 * address, at a port the system picks.
 */
public class WebServer {

	private static HttpServer server = null;

	public static synchronized void start(Context context) {
		if (server != null) {
			return;
		}
		try {
			server = ServerBootstrap.bootstrap()
					.setLocalAddress(InetAddress.getLoopbackAddress())
					.setListenerPort(0)
					.registerHandler("*", new HomePageHandler(context))
					.create();
			server.start();
		} catch (Exception e) {
			PLog.printTrace(e);
			server = null;
		}
	}

	public static String getLocalServerDomain() {
		return server == null ? "" : "http://127.0.0.1:" + server.getLocalPort();
	}
}
