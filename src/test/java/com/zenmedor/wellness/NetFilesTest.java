package com.zenmedor.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenmedor.wellness.implementation.HttpNetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.MD5Util;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetFilesTest {

    private HttpServer http;
    /**
     * The licence test uses this count to show that no download was attempted.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private byte[] served = new byte[0];
    /**
     * ISO-8859-1 maps each byte to one char, so binary parts of a multipart body survive in the
     * string.
     */
    private String uploaded = "";

    @After
    public void stopServer() {
        if (http != null) {
            http.stop(0);
        }
    }

    /** Loopback server: /files/* answers with `served` (404 for /files/none), /up keeps the body it gets (500 for /up/fail). */
    private String startHttpServer() throws Exception {
        // Port 0 lets the OS pick a free port; the returned URL reads it back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Paths ending in slow wait 800 ms before anything else, giving the cancel test a
            // window; an interrupt ends the exchange with no reply.
            if (path.endsWith("slow")) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // The body is read for every path, so each request, downloads included, overwrites
            // `uploaded`.
            try (InputStream in = exchange.getRequestBody()) {
                uploaded = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            byte[] reply = path.startsWith("/files/") ? served : "stored".getBytes();
            // Status comes from the path end: /files/none gives 404, /up/fail gives 500, anything
            // else 200.
            int status = path.endsWith("none") ? 404 : path.endsWith("fail") ? 500 : 200;
            // A length of -1 tells HttpServer that no body follows, so error replies carry none.
            exchange.sendResponseHeaders(status, status == 200 ? reply.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) {
                    out.write(reply);
                }
            }
        });
        http.start();
        // The trailing slash lets callers append relative paths such as up or files/day.txt.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private static String arg(JSONObject json) {
        // Plugin arguments are a JSON array of strings, so the object is serialised and becomes
        // the array's only element.
        return new JSONArray().put(json.toString()).toString();
    }

    private static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    @Test
    public void resourceUpdateStopsAtTheLicenceCheck() throws Exception {
        BaseActivity activity = App.start();
        startHttpServer();
        // No licence file is set yet, so the update stops at once with LICENSE_IS_NOT_EXISTENCE.
        App.call(activity, "wn2NetResUpdate", "[]");
        assertTrue(App.awaitUrl(activity, "javascript:CBUpdateResourceFiles(").startsWith(
                "javascript:CBUpdateResourceFiles('LICENSE_IS_NOT_EXISTENCE', JSON.parse(\"{\\\"error\\\":\\\"The licence file is missing.\\\"}\"));"));

        // With the licence path on the settings asset and a stored MD5 of "0", the file is found
        // but the check fails with BROKEN_INTEGRITY_OF_LICENSE.
        CommonLibHandler.getInstance().g_strLicenseFilePath = CommonLibHandler.SETTINGS_ASSET;
        CommonLibHandler.getInstance().g_strLMD5 = "0";
        App.call(activity, "wnRequestAppUpdating", "[\"MAIN\",\"REAL\"]");
        assertTrue(App.awaitUrl(activity, "javascript:CBUpdateResourceFiles('BROKEN").startsWith(
                "javascript:CBUpdateResourceFiles('BROKEN_INTEGRITY_OF_LICENSE'"));
        // Both licence failures come before any network use, so the server saw no request.
        assertEquals(0, requests.get());
    }

    private static byte[] zipOf(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream in try-with-resources writes the central directory before
        // the bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The update server's answer, as the network path hands it to the net interface. */
    private static void answerUpdate(BaseActivity activity, String server, String url, String md5) throws Exception {
        // One update entry: version 2, a file to delete, and one package to fetch with its
        // expected MD5.
        JSONObject version = new JSONObject().put("version", "2").put("remove_files", new JSONArray().put("old.txt"))
                .put("files", new JSONArray().put(new JSONObject().put("url", url).put("md5", md5)));
        // The answer goes straight into responseData under the rsc.auto_update code, as if the
        // server had replied, so only the package fetch touches the HTTP server.
        activity.responseData(0, "rsc.auto_update", "C", new JSONObject().put("update_files", new JSONArray().put(version)).toString(),
                new NetReqOptions(false, false, "", false, activity.getClassId(), server, "", "", true, "", -1, "POST", "{}", ""));
    }

    private String updateServer() throws Exception {
        HashMap<String, Object> info = new HashMap<String, Object>();
        // nanoTime gives each call a new key, so entries in the shared netConnInfos map are added
        // rather than replaced.
        String name = "UPDATE" + System.nanoTime();
        info.put("NAME", name);
        info.put("CLASS", HttpNetworkManager.class.getName());
        info.put("URL", startHttpServer());
        CommonLibHandler.getInstance().netConnInfos.put(name, info);
        return name;
    }

    @Test
    public void updatePackageIsCheckedUnzippedAndOldFilesRemoved() throws Exception {
        BaseActivity activity = App.start();
        String server = updateServer();
        served = zipOf("res/new.html", "<p>new</p>");
        // A file named in remove_files is created first so its deletion can be checked.
        Files.write(new File(files(), "old.txt").toPath(), "old".getBytes());

        // The digest is computed from the exact bytes served, so the integrity check passes.
        answerUpdate(activity, server, "http://127.0.0.1:" + http.getAddress().getPort() + "/files/pkg.zip", MD5Util.getMD5Hash(served));
        assertTrue(App.awaitUrl(activity, "javascript:CBUpdateResourceFiles('SUCCESS'").startsWith("javascript:CBUpdateResourceFiles('SUCCESS'"));
        assertEquals("<p>new</p>", new String(Files.readAllBytes(new File(files(), "res/new.html").toPath())));
        assertFalse(new File(files(), "old.txt").exists());
        // A successful update stores the new version under CF_CURRENT_VERSION.
        assertEquals("2", CommonLibUtil.getVariableFromStorage("CF_CURRENT_VERSION", activity));
    }

    @Test
    public void updatePackageWithAnotherDigestFails() throws Exception {
        BaseActivity activity = App.start();
        String server = updateServer();
        served = zipOf("res/bad.html", "bad");
        // "00" cannot match the package digest, so the update fails with UPDATE_RESOURCE_ERROR.
        answerUpdate(activity, server, "http://127.0.0.1:" + http.getAddress().getPort() + "/files/pkg.zip", "00");
        assertTrue(App.awaitUrl(activity, "javascript:CBUpdateResourceFiles('UPDATE").startsWith("javascript:CBUpdateResourceFiles('UPDATE_RESOURCE_ERROR'"));
        // Nothing from the rejected package may be extracted.
        assertFalse(new File(files(), "res/bad.html").exists());
    }

    private static JSONObject upload(String url) throws Exception {
        return new JSONObject().put("url", url).put("headers", "").put("parameters", "{\"note\":\"walk\"}")
                .put("files", "[{\"name\":\"log\",\"localpath\":\"doc://up.txt\",\"mimetype\":\"DEFAULT\"}]").put("timeout", "5000")
                .put("encoding", "UTF-8").put("progress", "onUpProgress").put("finish", "onUp").put("isAsync", "Y").put("useIndicator", "Y");
    }

    @Test
    public void uploadSendsFilesAndFieldsAndReportsServerErrors() throws Exception {
        BaseActivity activity = App.start();
        String base = startHttpServer();
        Files.write(new File(files(), "up.txt").toPath(), "12 steps".getBytes());

        // base + "up" reaches /up, which keeps the body and answers "stored".
        App.call(activity, "wn2NetHttpFileUpload", arg(upload(base + "up")));
        String done = App.awaitUrl(activity, "javascript:onUp(");
        assertTrue(done, done.contains("\"status\":\"SUCCESS\"") && done.contains("\"body\":\"stored\""));
        // The captured body must hold the field name, its value and the file contents.
        assertTrue(uploaded, uploaded.contains("name=\"note\"") && uploaded.contains("walk") && uploaded.contains("12 steps"));

        // The same upload to up/fail must report the 500 as FAIL through the renamed finish
        // callback.
        App.call(activity, "wn2NetHttpFileUpload", arg(upload(base + "up/fail").put("finish", "onUpFail")));
        String failed = App.awaitUrl(activity, "javascript:onUpFail(");
        assertTrue(failed, failed.contains("\"status\":\"FAIL\""));
    }

    private static JSONObject download(String url) throws Exception {
        return new JSONObject().put("url", url).put("directory", "doc://down").put("method", "GET").put("headers", "")
                .put("parameters", "").put("timeout", "5000").put("isOverwrite", "Y").put("finish", "onDown")
                .put("progress", "onDownProgress").put("useIndicator", "N");
    }

    @Test
    public void downloadSavesUnderTheServersNameAndPassesErrorStatus() throws Exception {
        BaseActivity activity = App.start();
        String base = startHttpServer();
        served = "daily steps".getBytes();

        App.call(activity, "wn2NetHttpFileDownload", arg(download(base + "files/day.txt")));
        assertTrue(App.awaitUrl(activity, "javascript:onDown(").contains("\"status\":\"SUCCESS\",\"statusCode\":200"));
        assertEquals("daily steps", new String(Files.readAllBytes(new File(files(), "down/day.txt").toPath())));

        App.call(activity, "wn2NetHttpFileDownload", arg(download(base + "files/none").put("finish", "onMissing")));
        String missing = App.awaitUrl(activity, "javascript:onMissing(");
        // A 404 still reaches the finish callback, with the status code passed through.
        assertTrue(missing, missing.contains("\"statusCode\":404"));

        App.call(activity, "wn2NetHttpFileDownload", arg(download(base + "files/slow").put("finish", "onSlow")));
        // Cancelling by URL answers SUCCESS while the server is still in its 800 ms delay.
        assertEquals("{\"status\":\"SUCCESS\"}", App.call(activity, "wn2NetHttpFileTransCancel", arg(new JSONObject().put("url", base + "files/slow"))));
        // Waiting past the server's delay would let an uncancelled transfer finish, so the checks
        // below are meaningful.
        Thread.sleep(1500);
        String after = App.lastUrl(activity);
        // The cancelled download must neither report success nor leave a file.
        assertFalse(after, after.startsWith("javascript:onSlow({\"status\":\"SUCCESS\""));
        assertFalse(new File(files(), "down/slow").exists());
    }

    @Test
    public void ftpUploadsListsAndRefusesAWrongLogin() throws Exception {
        // The temporary directory is the FTP user's home, so uploads can be read straight from
        // disk.
        File root = Files.createTempDirectory("ftp").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 asks for a free port, read back from the listener once the server runs.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("walker");
        user.setPassword("secret");
        user.setHomeDirectory(root.getAbsolutePath());
        // Without WritePermission the upload would be refused.
        user.setAuthorities(java.util.Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            // The cast reaches the listener, whose real port is only known after start.
            int port = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
            BaseActivity activity = App.start();
            Files.write(new File(files(), "log.txt").toPath(), "ftp steps".getBytes());
            String login = new JSONObject().put("host", "127.0.0.1").put("port", String.valueOf(port))
                    .put("username", "walker").put("password", "secret").toString();
            // files is a JSON string wrapping an object that holds the files array, each with a
            // local path and a target directory and name.
            JSONObject up = new JSONObject().put("connectionInfo", login).put("progress", "onFtpProgress").put("finish", "onFtp")
                    .put("willWaitResult", "TRUE").put("files", new JSONObject().put("files", new JSONArray().put(new JSONObject()
                            .put("localpath", new File(files(), "log.txt").getAbsolutePath()).put("targetdir", "/")
                            .put("targetname", "log.txt"))).toString());
            App.call(activity, "wn2NetFtpFileUpload", arg(up));
            // The upload reports a bare SUCCESS and the file lands in the FTP home under its
            // target name.
            assertEquals("javascript:onFtp({\"status\":\"SUCCESS\"});", App.awaitUrl(activity, "javascript:onFtp("));
            assertEquals("ftp steps", new String(Files.readAllBytes(new File(root, "log.txt").toPath())));

            App.call(activity, "wn2NetFtpListDownload", arg(new JSONObject().put("connectionInfo", login).put("path", "{\"serverpath\":\"/\"}")
                    .put("progress", "onFtpProgress").put("finish", "onList").put("willWaitResult", "TRUE")));
            String list = App.awaitUrl(activity, "javascript:onList(");
            // Listing / must show the uploaded log.txt as the first entry.
            assertTrue(list, list.contains("\"status\":\"SUCCESS\",\"list\":[{\"name\":\"log.txt\""));

            // Only the password changes, so the refusal comes from the failed login and is
            // reported as FTP_FILE_UPLOAD_ERROR.
            up.put("connectionInfo", new JSONObject(login).put("password", "wrong").toString()).put("finish", "onRefused");
            App.call(activity, "wn2NetFtpFileUpload", arg(up));
            String refused = App.awaitUrl(activity, "javascript:onRefused(");
            assertTrue(refused, refused.contains("FTP_FILE_UPLOAD_ERROR"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
