/*
 * Checks the HTTP and socket request paths of the network layer, its cookie handling, packet
 * conversion and the local web server. Each test adds a server entry to the shared connection
 * table under a fresh name, sends a request through a plugin call or the manager directly, and
 * then waits for the page callback the library emits as a javascript: URL. The HTTP and socket
 * servers run on the loopback address inside the test process, so the whole round trip, timeouts
 * included, stays within the test.
 */
package com.zenmedor.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;
import com.zenmedor.wellness.implementation.HttpNetworkManager;
import com.zenmedor.wellness.implementation.SocketNetworkManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.lws.webserver.WebServer;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.networks.socket.SocketPacketManager;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private HttpServer http;

    @After
    public void stopServer() {
        if (http != null) {
            http.stop(0);
        }
    }

    /** A loopback server that answers POST /api/echo with what it received, /api/fail with 500, /api/slow late. */
    private String startHttpServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                // The body is read before the delay, so the slow path still consumes the request.
                body = in.readAllBytes();
            }
            if (path.endsWith("slow")) {
                try {
                    // 1500 ms is longer than the 300 ms timeout the slow test sets, so that
                    // request times out.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // The reply wraps the raw body: {"steps":12} becomes {"got":{"steps":12}}, and the
            // form body steps=12 becomes {"got":steps=12}.
            byte[] reply = ("{\"got\":" + new String(body, StandardCharsets.UTF_8) + "}").getBytes(StandardCharsets.UTF_8);
            // The fail path still sends the wrapped body, only with status 500.
            exchange.sendResponseHeaders(path.endsWith("fail") ? 500 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** A server setting pointing at this machine, under a name of its own. */
    private static String addServer(String className, String... keyValues) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            info.put(keyValues[i], keyValues[i + 1]);
        }
        // Simple class name plus nanoTime gives a new key, such as HttpNetworkManager followed by
        // the current nanosecond count.
        String name = className.substring(className.lastIndexOf('.') + 1) + System.nanoTime();
        info.put("NAME", name);
        info.put("CLASS", className);
        CommonLibHandler.getInstance().netConnInfos.put(name, info);
        return name;
    }

    private static String send(BaseActivity activity, String server, String path, String timeout) throws Exception {
        // success and error name the page callbacks, and tagId t1 comes back with the answer.
        JSONObject request = new JSONObject().put("server", server).put("path", path).put("method", "POST").put("success", "onData")
                .put("error", "onError").put("data", "{\"steps\":12}").put("isEncrypt", "N").put("isIndicator", "N")
                .put("indicatorMessage", "").put("isDummy", "N").put("isCancelable", "N").put("tagId", "t1")
                .put("timeout", timeout).put("userData", "{}").put("href", "");
        return App.call(activity, "wn2NetHttpSend", new JSONArray().put(request.toString()).toString());
    }

    @Test
    public void httpRequestAnswerReachesThePage() throws Exception {
        BaseActivity activity = App.start();
        String server = addServer(HttpNetworkManager.class.getName(), "URL", startHttpServer());
        assertEquals("{\"status\":\"PROCESSING\"}", send(activity, server, "api/echo", "-1"));
        // The answer reaches the page inside a 500 ms setTimeout, with the path JSON-escaped as
        // api\/echo and the body passed as an escaped string, followed by the tag and user data.
        assertEquals("javascript:setTimeout( function() {WNResponseJsonDataFromServer(\"api\\/echo\", onData, "
                + "\"{\\\"got\\\":{\\\"steps\\\":12}}\", \"t1\", \"{}\");}, 500);",
                App.awaitUrl(activity, "javascript:setTimeout( function() {WNResponseJsonDataFromServer("));
    }

    @Test
    public void httpErrorStatusAndTimeoutGoToTheErrorCallback() throws Exception {
        BaseActivity activity = App.start();
        String server = addServer(HttpNetworkManager.class.getName(), "URL", startHttpServer());
        send(activity, server, "api/fail", "-1");
        String failed = App.awaitUrl(activity, "javascript:CBCommonNetworkHandlingError(");
        // A 500 reply goes to CBCommonNetworkHandlingError with server name, path and status code.
        assertTrue(failed, failed.startsWith("javascript:CBCommonNetworkHandlingError('" + server + "', 'api/fail', '500', "));

        // A 300 ms timeout against the 1500 ms delay forces the timeout path.
        send(activity, server, "api/slow", "300");
        String late = App.awaitUrl(activity, "javascript:CBCommonNetworkHandlingError('" + server + "', 'api/slow'");
        // A timeout is reported with code 9998 and its message.
        assertTrue(late, late.contains("'9998', 'status code: 9998, reason phrase: The server did not answer in time.'"));
    }

    @Test
    public void webViewCookiesAreKeptForTheServersHost() throws Exception {
        App.start();
        String url = "http://localhost/app/";
        CookieManager.getInstance().setCookie(url, "SID=abc");
        CookieManager.getInstance().setCookie(url, "TOKEN=eA==");
        AsyncHttpNetwork manager = (AsyncHttpNetwork) CommonLibHandler.getInstance().getNetworkManager(
                CommonLibHandler.getInstance().getSelectedNetInfo(addServer(HttpNetworkManager.class.getName(), "URL", url)));
        // After connect, the WebView cookies for the server's host are in the HTTP client's cookie
        // store.
        manager.connect(0);
        StringBuilder kept = new StringBuilder();
        for (Cookie cookie : manager.getHttpClient().getCookieStore().getCookies()) {
            kept.append(cookie.getName()).append('=').append(cookie.getValue()).append(' ').append(cookie.getDomain()).append(';');
        }
        // Both cookies keep their values, are tied to localhost and stay in the order they were
        // set.
        assertEquals("SID=abc localhost;TOKEN=eA== localhost;", kept.toString());
    }

    @Test
    public void directUrlPostGetsItsOwnAnswer() throws Exception {
        String url = startHttpServer() + "api/echo";
        // The parameters go out as the request body, and the echoed reply is returned as a string.
        assertEquals("{\"got\":steps=12}", new HttpNetworkManager().directUrlConnection(url, new Parameters("steps=12"), "UTF-8"));
    }

    @Test
    public void socketPacketGoesOutAndItsAnswerReachesThePage() throws Exception {
        BaseActivity activity = App.start();
        // Backlog 1 on the loopback address: the echo thread serves a single connection.
        ServerSocket socketServer = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        Thread echo = new Thread(() -> {
            try (Socket socket = socketServer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // A frame is a sequence int, a body length int, then the body.
                int seq = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // The reply keeps the sequence number, adds 4 to the length and appends the body
                // length as an int, so the 8-byte body returns with an extra field holding 8.
                out.writeInt(seq);
                out.writeInt(body.length + 4);
                out.write(body);
                out.writeInt(body.length);
                out.flush();
                // The pause keeps the socket open while the client reads the reply.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        echo.start();
        String server = addServer(SocketNetworkManager.class.getName(), "HOST", "127.0.0.1",
                "PORT", String.valueOf(socketServer.getLocalPort()), "TIMEOUT", "3000");

        // Arguments by position: server name, code SENDSTEP, callback onPacket, request layout,
        // reply layout, further options, then tag t2 and user data {}.
        App.call(activity, "wnRequestSocketDataToServer", new JSONArray().put(server).put("SENDSTEP").put("onPacket")
                .put("{\"data\":{\"length\":8,\"dataArray\":[[0,\"walk\",6],[2,7]]}}")
                .put("{\"data\":{\"vo\":[[0,\"word\",6],[2,\"count\"],[1,\"length\"]]}}")
                .put("N").put("N").put("").put("N").put("").put("N").put("t2").put("{}").toString());
        String url = App.awaitUrl(activity, "javascript:WNResponseSocketDataFromServer(");
        // The reply is read as word walk and count 7, plus length 8 from the int the echo server
        // appended.
        assertEquals("javascript:WNResponseSocketDataFromServer(\"SENDSTEP\", onPacket, "
                + "\"{\\\"word\\\":\\\"walk\\\",\\\"count\\\":7,\\\"length\\\":8}\", \"t2\", \"{}\");", url);
        socketServer.close();
    }

    @Test
    public void packetConversionReadsRepeatedItems() throws Exception {
        SocketPacketManager packets = SocketPacketManager.getInstance();
        // The expected 11 bytes: "Y", then 2 as a four-byte big-endian int, then "ab" and "c",
        // each space-padded to 3.
        DataHandler sent = packets.convertRequestJsonToPacket(
                "{\"data\":{\"length\":11,\"dataArray\":[[3,\"Y\"],[1,2],[0,\"ab\",3],[0,\"c\",3]]}}", "UTF-8");
        assertEquals("Y\0\0\0\2ab c  ", new String(sent.array(), StandardCharsets.ISO_8859_1));

        // Reading the same bytes back, "Y" comes out as the number 89, the four-byte 2 becomes the
        // item count, and the two 3-byte names are trimmed to "ab" and "c".
        String json = packets.convertReceivedPacketToJson(new DataHandler(sent.array()),
                "{\"data\":{\"vo\":[[3,\"flag\"],[4,1,4],[5,\"items\",5],[0,\"name\",3],[6]]}}", "UTF-8");
        assertEquals("{\"flag\":89,\"items\":[{\"name\":\"ab\"},{\"name\":\"c\"}]}", json);
    }

    @Test
    public void localWebServerServesPagesAndTheBridgeScript() throws Exception {
        App.start();
        String domain = WebServer.getLocalServerDomain();
        // Packaged pages are served under /res/.
        String page = read(new URL(domain + "/res/dashboard.main.html"));
        assertTrue(page, page.contains("<title>Zen Wellness</title>"));
        // The bridge script is served under /wni/.
        assertTrue(read(new URL(domain + "/wni/wnInterface.js")).contains("function wnRequestPermission(){return Native.wnCommonInterface('wnRequestPermission'"));

        HttpURLConnection missing = (HttpURLConnection) new URL(domain + "/res/gone/dashboard.main.html").openConnection();
        // A path with no matching file gets 404.
        assertEquals(404, missing.getResponseCode());
    }

    private static String read(URL url) throws Exception {
        // try-with-resources closes the stream after it is read whole as UTF-8.
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
