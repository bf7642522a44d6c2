package com.zenmedor.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    /** One JSON object as the page passes it: a string inside the array of arguments. */
    private static String arg(String json) {
        return new JSONArray().put(json).toString();
    }

    private static JSONObject sql(BaseActivity activity, String db, String sql, String multiple) throws Exception {
        // Runs one statement, or several when multiple is Y, against the named database and parses
        // the reply, so tests can read status, row_count and rows.
        return new JSONObject(App.call(activity, "wn2DbExecute",
                arg(new JSONObject().put("path", db).put("sql", sql).put("multiple", multiple).toString())));
    }

    @Test
    public void databaseRunsSingleAndMultipleStatements() throws Exception {
        BaseActivity activity = App.start();
        // A database has to be created and opened before statements can run against it.
        assertTrue(App.call(activity, "wn2DbCreate", arg("{\"path\":\"a.db\"}")).startsWith("{\"status\":\"SUCCESS\""));
        App.call(activity, "wn2DbOpen", arg("{\"path\":\"a.db\"}"));
        sql(activity, "a.db", "CREATE TABLE t(x TEXT)", "N");
        sql(activity, "a.db", "INSERT INTO t VALUES('hi')", "N");
        // With multiple Y, the two semicolon-separated inserts go in one call, which replies with
        // SUCCESS alone.
        assertEquals("{\"status\":\"SUCCESS\"}", sql(activity, "a.db", "INSERT INTO t VALUES('m1');INSERT INTO t VALUES('m2')", "Y").toString());

        JSONObject rows = sql(activity, "a.db", "SELECT x FROM t", "N");
        // Polls up to 100 times at 20 ms, about two seconds, until row_count reaches 3: the single
        // insert plus the two from the batch. The rows then come back in insert order, as objects
        // keyed by column name.
        for (int i = 0; i < 100 && rows.getInt("row_count") < 3; i++) {
            Thread.sleep(20);
            rows = sql(activity, "a.db", "SELECT x FROM t", "N");
        }
        assertEquals("[{\"x\":\"hi\"},{\"x\":\"m1\"},{\"x\":\"m2\"}]", rows.getJSONArray("rows").toString());
    }

    @Test
    public void databaseRefusesOutsidePathsOpenDeletesAndBadSql() throws Exception {
        BaseActivity activity = App.start();
        // The JSON escape \/ makes the path ../x.db, which climbs out of the database folder, and
        // the call refuses it.
        assertEquals("{\"status\":\"FAIL\",\"error\":\"LOCAL DB FILE PATH INVALID\"}",
                App.call(activity, "wn2DbCreate", arg("{\"path\":\"..\\/x.db\"}")));
        App.call(activity, "wn2DbCreate", arg("{\"path\":\"b.db\"}"));
        App.call(activity, "wn2DbOpen", arg("{\"path\":\"b.db\"}"));
        // b.db is still open, so deleting it fails and names the file in the error.
        assertEquals("{\"status\":\"FAIL\",\"error\":\"LOCAL DB FILE (b.db) IN USE\"}", App.call(activity, "wn2DbDelete", arg("{\"path\":\"b.db\"}")));
        // A query on a missing table comes back as FAIL with the error no such table, not as an
        // exception.
        assertEquals("{\"status\":\"FAIL\",\"error\":\"no such table\"}", sql(activity, "b.db", "SELECT y FROM nothere", "N").toString());
    }

    @Test
    public void filesAreWrittenReadCopiedAndListed() throws Exception {
        BaseActivity activity = App.start();
        App.call(activity, "wn2FileWrite", arg("{\"path\":\"doc://a.txt\",\"contents\":\"hello\",\"encoding\":\"UTF-8\",\"useIndicator\":\"N\",\"callback\":\"onWrite\"}"));
        // The callback text carries the result JSON escaped inside a string, hence the backslashes
        // in this check.
        assertTrue(App.awaitUrl(activity, "javascript:onWrite(").contains("\\\"status\\\":\\\"SUCCESS\\\""));
        App.call(activity, "wn2FileRead", arg("{\"path\":\"doc://a.txt\",\"encoding\":\"UTF-8\",\"useIndicator\":\"N\",\"callback\":\"onRead\"}"));
        assertTrue(App.awaitUrl(activity, "javascript:onRead(").contains("hello"));

        // The folder is made first, so the copy into dir has a place to go.
        App.call(activity, "wn2FileCreate", arg("{\"path\":\"doc://dir\",\"type\":\"DIR\"}"));
        // The copy reports through the finish callback, onCopy here, while progress names a second
        // callback.
        App.call(activity, "wn2FileCopy", arg("{\"source\":\"doc://a.txt\",\"destination\":\"doc://dir/b.txt\",\"isOverwrite\":\"YES\","
                + "\"useIndicator\":\"N\",\"finish\":\"onCopy\",\"progress\":\"onProgress\"}"));
        String copyUrl = App.awaitUrl(activity, "javascript:onCopy(");
        assertTrue(copyUrl, copyUrl.contains("\"status\":\"SUCCESS\""));
        File copied = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dir/b.txt");
        assertEquals("hello", new String(Files.readAllBytes(copied.toPath())));

        JSONArray list = new JSONObject(App.call(activity, "wn2FileList", arg("{\"path\":\"doc://\"}"))).getJSONArray("list");
        int dirs = 0;
        for (int i = 0; i < list.length(); i++) {
            dirs += list.getJSONObject(i).getString("name").equals("dir") ? 1 : 0;
        }
        assertEquals(1, dirs);
    }

    @Test
    public void copyOntoAnExistingFileNeedsOverwrite() {
        BaseActivity activity = App.start();
        // The older wnFileIo calls take a name and an option of FILE or DIR, and both files exist
        // before the copy.
        App.call(activity, "wnFileIoCreate", arg("{\"name\":\"c.txt\",\"option\":\"FILE\"}"));
        App.call(activity, "wnFileIoCreate", arg("{\"name\":\"d.txt\",\"option\":\"FILE\"}"));
        // With overwrite NO and a destination that already exists, the copy is refused in the
        // return value.
        assertEquals("{\"status\":\"COPY DESTINATION FILE\\/DIR ALREADY EXIST, USE OVERWRITE:YES\"}",
                App.call(activity, "wnFileIoCopy", arg("{\"source\":\"c.txt\",\"destination\":\"d.txt\",\"overwrite\":\"NO\",\"option\":\"FILE\"}")));
    }

    @Test
    public void fileListingLeavesFoldersOut() {
        BaseActivity activity = App.start();
        // walks holds one file and one subfolder, so a FILE listing must give only monday.txt,
        // with the count 1 as a string.
        App.call(activity, "wnFileIoCreate", arg("{\"name\":\"walks\",\"option\":\"DIR\"}"));
        App.call(activity, "wnFileIoCreate", arg("{\"name\":\"walks/monday.txt\",\"option\":\"FILE\"}"));
        App.call(activity, "wnFileIoCreate", arg("{\"name\":\"walks/photos\",\"option\":\"DIR\"}"));
        assertEquals("{\"status\":\"SUCCESS\",\"file_count\":\"1\",\"file_list\":[{\"file_name\":\"monday.txt\"}]}",
                App.call(activity, "wnFileIoList", arg("{\"name\":\"walks\",\"option\":\"FILE\"}")));
    }

    @Test
    public void copyOutsideTheAppsFoldersStillCallsThePageBack() throws Exception {
        BaseActivity activity = App.start();
        App.call(activity, "wn2FileWrite", arg("{\"path\":\"doc://e.txt\",\"contents\":\"e\",\"encoding\":\"UTF-8\",\"useIndicator\":\"N\",\"callback\":\"onWrite\"}"));
        App.call(activity, "wn2FileCopy", arg("{\"source\":\"doc://e.txt\",\"destination\":\"media://e.txt\",\"isOverwrite\":\"YES\","
                + "\"useIndicator\":\"N\",\"finish\":\"onCopy\",\"progress\":\"onProgress\"}"));
        assertEquals("javascript:onCopy('{\"status\":\"FAIL\",\"error\":\"Error Type: INSUFFICIENT_MEMORY\"}');",
                App.awaitUrl(activity, "javascript:onCopy("));
    }

    @Test
    public void zipWithPasswordUnzipsOnlyWithIt() throws Exception {
        BaseActivity activity = App.start();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // note.txt is written straight into the files folder, where the zip call's relative paths
        // resolve.
        Files.write(new File(files, "note.txt").toPath(), "zipped text".getBytes());
        App.call(activity, "wn2Zip", arg("{\"path\":\"z.zip\",\"list\":[{\"path\":\"note.txt\"}],\"callback\":\"onZip\","
                + "\"compression\":\"BEST\",\"password\":\"pw\",\"useIndicator\":\"N\"}"));
        assertTrue(App.awaitUrl(activity, "javascript:onZip(").contains("\"status\":\"SUCCESS\""));

        // A wrong password must fail through onBad; the right one then unpacks note.txt into out
        // with its text intact.
        App.call(activity, "wn2Unzip", arg("{\"path\":\"z.zip\",\"destination\":\"out\",\"callback\":\"onBad\",\"password\":\"no\",\"useIndicator\":\"N\"}"));
        assertTrue(App.awaitUrl(activity, "javascript:onBad(").contains("\"status\":\"FAIL\""));
        App.call(activity, "wn2Unzip", arg("{\"path\":\"z.zip\",\"destination\":\"out\",\"callback\":\"onUnzip\",\"password\":\"pw\",\"useIndicator\":\"N\"}"));
        assertTrue(App.awaitUrl(activity, "javascript:onUnzip(").contains("\"status\":\"SUCCESS\""));
        assertEquals("zipped text", new String(Files.readAllBytes(new File(files, "out/note.txt").toPath())));

        // Zipping a file that doesn't exist fails at once in the return value rather than through
        // onNone.
        assertEquals("{\"status\":\"FAIL\",\"error\":\"Zip failed.\"}", App.call(activity, "wn2Zip",
                arg("{\"path\":\"none.zip\",\"list\":[{\"path\":\"missing.txt\"}],\"callback\":\"onNone\",\"useIndicator\":\"N\"}")));
    }
}
