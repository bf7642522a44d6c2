/*
 * Drives the media calls of the page bridge under Robolectric: recording, picking, playing,
 * listing folders, copying to the album, removing and camera capture. Calls go in through
 * App.call, and results come back as javascript callback URLs read with App.awaitUrl. Screens the
 * plugin opens are driven with Phone calls. Files are passed through scanned, so the media store
 * knows them before a call looks them up. Camera tests play the camera app's part with shoot,
 * which writes a three-byte photo.
 */
package com.zenmedor.wellness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.library.addon.media.AudioRecoderActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private static String arg(JSONObject json) {
        // Encodes the object as text and puts it as the single string element of the argument
        // array, the shape the page passes.
        return new JSONArray().put(json.toString()).toString();
    }

    @Test
    public void voiceRecordingReachesThePage() throws Exception {
        BaseActivity activity = App.start();
        // The recorder gets a folder, a file name without an extension and overwrite N; since the
        // result names walk.m4a, the extension is added by the plugin.
        App.call(activity, "wn2MediaRecord", arg(new JSONObject().put("path", "/memos").put("filename", "walk")
                .put("overwrite", "N").put("callback", "onVoice")));
        Phone.idle(0);
        // The call opens the recorder screen on top of the page.
        assertTrue(Phone.top() instanceof AudioRecoderActivity);
        Phone.press("Record");
        Phone.idle(100);
        Phone.press("Stop");
        // Polls up to 200 rounds of Phone.idle(10) until the page activity is on top again, once
        // the recorder screen is gone.
        for (int i = 0; i < 200 && Phone.top() != activity; i++) {
            Phone.idle(10);
        }
        String url = App.awaitUrl(activity, "javascript:onVoice(");
        // The size must be a string holding a nonzero number, so the recording has data.
        assertTrue(url, url.contains("\"status\":\"SUCCESS\"") && url.contains("walk.m4a") && url.matches(".*\"size\":\"[1-9]\\d*\".*"));
    }

    /** A file the media store knows. */
    private static File scanned(File file, byte[] content) throws Exception {
        // Parent folders are made first, because callers pass nested paths and paths that climb
        // out of the photo root.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // The scan_file call on the media store authority registers the path, so queries by media
        // type can find the file.
        RuntimeEnvironment.getApplication().getContentResolver().call(MediaStore.AUTHORITY, "scan_file", file.getPath(), null);
        return file;
    }

    @Test
    public void pickerReturnsTheChosenPhotos() throws Exception {
        BaseActivity activity = App.start();
        scanned(new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.jpg"), new byte[] { 1 });
        scanned(new File(RuntimeEnvironment.getApplication().getFilesDir(), "b.jpg"), new byte[] { 1, 2 });
        // MULTI mode with the PHOTO type, so Select all and then OK return both scanned photos.
        App.call(activity, "wn2MediaPicker", arg(new JSONObject().put("path", "").put("mode", "MULTI").put("mediaType", "PHOTO")
                .put("callback", "onPicked").put("zoom", "N").put("column", "3").put("detail", "N")));
        Phone.idle(0);
        Phone.press("Select all");
        Phone.press("OK");
        Phone.idle(0);
        String url = App.awaitUrl(activity, "javascript:onPicked(");
        assertTrue(url, url.contains("\"status\":\"SUCCESS\"") && url.contains("a.jpg") && url.contains("b.jpg"));
        // updated must be exactly fourteen digits.
        assertTrue(url, url.matches(".*\"updated\":\"\\d{14}\".*"));
    }

    @Test
    public void videoPlaysInThePlayerScreen() throws Exception {
        BaseActivity activity = App.start();
        App.call(activity, "wn2MediaPlay", arg(new JSONObject().put("path", "doc://clip.mp4").put("playType", "NATIVE")));
        Phone.idle(0);
        assertEquals("file://" + new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4").getPath(),
                shadowOf((VideoView) Phone.top().findViewById(R.id.customVideoView)).getVideoURIString());
        Phone.press("Close");
        Phone.idle(0);
        // Closing the player brings back the page activity.
        assertSame(activity, Phone.top());
    }

    @Test
    public void mediaFilesAreListedCopiedToTheAlbumAndRemoved() throws Exception {
        BaseActivity activity = App.start();
        // The PHOTO calls work under this root: paths such as /walks are taken below it, as the
        // checks show.
        String photos = CommonLibHandler.getInstance().g_strPhotoForNative;
        scanned(new File(photos + "walks/one.jpg"), new byte[] { 1 });
        new File(photos + "empty").mkdirs();
        // outside.jpg sits two levels above the photo root.
        File outside = scanned(new File(photos + "../../outside.jpg"), new byte[] { 9 });

        App.call(activity, "wn2MediaGetFoldersInfo", arg(new JSONObject().put("media", "PHOTO").put("path", "/").put("callback", "onFolders").put("privacy", "NO")));
        String folders = App.awaitUrl(activity, "javascript:onFolders(");
        // Folders under / are listed with a file count: 1 for walks and 0 for the empty folder.
        assertTrue(folders, folders.contains("{\"name\":\"walks\",\"subFileCnt\":1}") && folders.contains("{\"name\":\"empty\",\"subFileCnt\":0}"));

        App.call(activity, "wn2MediaInfo", arg(new JSONObject().put("path", "/walks").put("mediaType", "PHOTO").put("callback", "onFiles").put("privacy", "NO")));
        String files = App.awaitUrl(activity, "javascript:onFiles(");
        assertTrue(files, files.contains("one.jpg"));
        App.call(activity, "wn2MediaInfo", arg(new JSONObject().put("path", "/empty").put("mediaType", "PHOTO").put("callback", "onNone").put("privacy", "NO")));
        String none = App.awaitUrl(activity, "javascript:onNone(");
        // An empty folder still calls back, with an empty files array.
        assertTrue(none, none.contains("\"files\":[]"));

        App.call(activity, "wn2MediaAlbum", arg(new JSONObject().put("path", "ext://media/photo/walks/one.jpg").put("callback", "onAlbum")));
        String album = App.awaitUrl(activity, "javascript:onAlbum(");
        assertTrue(album, album.contains("\"status\":\"SUCCESS\""));

        // Removal gets one file under the root and one path that climbs out of it. The call still
        // reports SUCCESS, but only the first file is deleted and outside.jpg stays.
        App.call(activity, "wn2MediaRemove", arg(new JSONObject().put("mediaType", "PHOTO").put("privacy", "NO").put("callback", "onRemoved")
                .put("removeFiles", new JSONObject().put("files", new JSONArray().put("/walks/one.jpg").put("/../../outside.jpg")))));
        assertEquals("javascript:onRemoved('{\"status\":\"SUCCESS\"}')", App.awaitUrl(activity, "javascript:onRemoved("));
        assertFalse(new File(photos + "walks/one.jpg").exists());
        assertTrue(outside.exists());

        File old = scanned(new File(photos + "walks/two.jpg"), new byte[] { 2 });
        // The older call takes positional arguments: the file list as JSON text, the media type
        // and the callback name.
        App.call(activity, "wnRemoveMediaFilesInfo", new JSONArray().put("{\"files\":[\"/walks/two.jpg\"]}").put("PHOTO").put("onOld").toString());
        App.awaitUrl(activity, "javascript:onOld(");
        assertFalse(old.exists());
    }

    @Test
    public void cameraOpensOnlyOnceThePermissionIsGranted() throws Exception {
        BaseActivity activity = App.start();
        // With the camera permission denied, the call returns an empty string and asks for
        // permission instead of opening the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        String photo = arg(new JSONObject().put("path", "/walks").put("filename", "shot").put("mediaType", "PHOTO").put("direction", "BACK")
                .put("overwrite", "N").put("allowEdit", "N").put("saveAlbum", "N").put("callback", "onPhoto"));
        assertEquals("", App.call(activity, "wn2MediaCamera", photo));
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // The result further down is sent back with this same request code, 999.
        assertEquals(999, ask.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, ask.requestedPermissions);
        // After a denial, the system permission request activity is started.
        activity.onRequestPermissionsResult(999, ask.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // A second call followed by a grant must go on to the image capture intent.
        App.call(activity, "wn2MediaCamera", photo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(999, ask.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cameraPhotoReachesThePage() throws Exception {
        BaseActivity activity = App.start();
        App.call(activity, "wn2MediaCamera", arg(new JSONObject().put("path", "/walks").put("filename", "shot").put("mediaType", "PHOTO")
                .put("direction", "BACK").put("overwrite", "N").put("allowEdit", "N").put("saveAlbum", "N").put("callback", "onPhoto")));
        // peek leaves the intent queued, so shoot can still answer it.
        ShadowActivity.IntentForResult camera = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(61448, camera.requestCode);
        String url = shoot(activity, "onPhoto");
        // The result names shot.jpg, with size as the string 3: the three bytes shoot wrote.
        assertTrue(url, url.contains("\"status\":\"SUCCESS\"") && url.contains("shot.jpg") && url.contains("\"size\":\"3\""));

        BaseActivity fresh = App.start(); // the legacy call sets no camera direction
        App.call(fresh, "wnTakePhoto", "[\"/walks\",\"onCancelled\",\"other\"]");
        ShadowActivity.IntentForResult again = shadowOf(fresh).getNextStartedActivityForResult();
        // A cancelled camera result from the legacy call must reach onCancelled with a canceled
        // message.
        shadowOf(fresh).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
        String cancelled = App.awaitUrl(fresh, "javascript:onCancelled(");
        assertTrue(cancelled, cancelled.contains("canceled"));
    }

    /** The camera app's part: it writes a three-byte photo where it was asked to, and answers. */
    private static String shoot(BaseActivity activity, String callback) throws Exception {
        // A temp file stands for the photo the camera app took.
        File photo = File.createTempFile("shot", ".jpg");
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        Phone.answer(true, photo.getPath());
        // Camera results arrive inside a setTimeout wrapper, so the awaited prefix includes it.
        return App.awaitUrl(activity, "javascript:setTimeout(function () {" + callback + "(");
    }

    @Test
    public void photoSavedToTheAlbumKeepsItsContent() throws Exception {
        BaseActivity activity = App.start();
        App.call(activity, "wn2MediaCamera", arg(new JSONObject().put("path", "/walks").put("filename", "album").put("mediaType", "PHOTO")
                .put("direction", "BACK").put("overwrite", "N").put("allowEdit", "N").put("saveAlbum", "Y").put("callback", "onAlbum")));
        String url = shoot(activity, "onAlbum");
        assertTrue(url, url.contains("\"status\":\"SUCCESS\"") && url.contains("album") && url.contains("\"size\":\"3\""));
        // source holds the saved file's path. The JSON escapes its slashes as \/, and these are
        // turned back before the file's length is checked against 3 bytes.
        Matcher source = Pattern.compile("\"source\":\"([^\"]+)\"").matcher(url);
        assertTrue(url, source.find());
        assertEquals(3, new File(source.group(1).replace("\\/", "/")).length());
    }

    @Test
    public void photoKeptInTheMediaStoreGivesItsOrientation() throws Exception {
        BaseActivity activity = App.start();
        // This legacy call's result gives size as the number 3 rather than a string, along with
        // orientation 0.
        App.call(activity, "wnTakePhoto", "[\"/walks\",\"onShot\",\"kept\",\"\"]");
        String url = shoot(activity, "onShot");
        assertTrue(url, url.contains("\"size\":3") && url.contains("\"orientation\":0"));
    }
}
