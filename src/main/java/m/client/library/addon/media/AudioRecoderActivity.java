/*
 * Records audio with AudioRecorder, using the "path", "FileName" and "overwrite" parameters the
 * screen was opened with. Two children of the menu view swap visibility: the first shows while
 * idle and the second while recording. Stopping passes the recorded file to a MediaScanner. When
 * the scan completes, it sets a RESULT_OK result with the file path and content URI and closes the
 * screen. Going back while recording stops the recorder and deletes the partial file, then returns
 * RESULT_CANCELED.
 */
package m.client.library.addon.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.AudioRecorder;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

public class AudioRecoderActivity extends AbstractActivity {
    private AudioRecorder mRecorder = null;
    private String mFileName;
    /**
     * Resource ids are looked up by name in initID and stay 0 until it runs.
     */
    private int LAYOUT_RECORDER = 0;
    private int ID_MENU = 0;
    private int ID_START = 0;
    private int ID_STOP = 0;
    private int ID_CANCEL = 0;

    private String mName = null;
    private String mfileName = null;
    private String mOverwrite = "Y";
    private ViewGroup mMenu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids must be resolved before setContentView and findViewById use them.
        initID(this);

        // The window feature has to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LAYOUT_RECORDER);

        mMenu = (ViewGroup)findViewById(ID_MENU);
        Log.d("onScanCompleted", "voice::onCreate: ");
        mMenu.getChildAt(0).setVisibility(View.VISIBLE);
        mMenu.getChildAt(1).setVisibility(View.GONE);

        mName = (String)mParams.getParam("path");
        mfileName= (String)mParams.getParam("FileName");
        mOverwrite= (String)mParams.getParam("overwrite");

        mRecorder = new AudioRecorder(this,mName,mfileName,mOverwrite);

        findViewById(ID_START).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // start() returns the path of the file being written; stop and back navigation
                    // both need it later. On failure the menu stays in its idle state.
                    mFileName = mRecorder.start();

                    mMenu.getChildAt(0).setVisibility(View.GONE);
                    mMenu.getChildAt(1).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    PLog.printTrace(e);
                    Toast.makeText(AudioRecoderActivity.this, "Recording could not be started.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(ID_STOP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    actionStop();
                } catch (IOException e) {
                    PLog.printTrace(e);
                }
            }
        });

        findViewById(ID_CANCEL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void actionStop() throws IOException {
        mRecorder.stop();

        //add media content
        new MediaScanner(this, mFileName);

        // Cleared only after the scanner has already taken the path.
        mFileName = null;
        mMenu.getChildAt(0).setVisibility(View.VISIBLE);
        mMenu.getChildAt(1).setVisibility(View.GONE);
    }

    private void initID(Context context) {
        Resources resources = context.getResources();
        LAYOUT_RECORDER = resources.getIdentifier("addon_media_audiorecorder","layout", context.getPackageName());
        ID_MENU = resources.getIdentifier("menu","id", context.getPackageName());
        ID_START = resources.getIdentifier("start","id", context.getPackageName());
        ID_STOP = resources.getIdentifier("stop","id", context.getPackageName());
        ID_CANCEL = resources.getIdentifier("cancel","id", context.getPackageName());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(mRecorder.isRecording()) {
            try {
                mRecorder.stop();
                File file = new File(mFileName);
                // Drops the last character of the recording root. With a root of "/r/" and a file
                // "/r/a/v.m4a", the loop deletes v.m4a, then "/r/a" (which succeeds only if it is
                // empty), and stops at "/r".
                String parent = CommonLibHandler.getInstance().g_strRecForNative.substring(0, CommonLibHandler.getInstance().g_strRecForNative.length() - 1);
                while (!parent.equals(file.getPath())) {
                    file.delete();
                    file = file.getParentFile();
                }
            } catch (IOException e) {
                PLog.printTrace(e);
            }

        }
        setResult(RESULT_CANCELED);
    }

    /**
     * The network and restore hooks required by AbstractActivity do nothing on this screen.
     */
    @Override
    public void requestData(String stTrCode, String otherInfos,
                            DataHandler dhSendData, NetReqOptions netReqOptions) {

    }

    @Override
    public void responseData(int nDataType, String stTrCode,
                             String otherInfos, String dhRecvData, NetReqOptions netReqOptions) {

    }

    @Override
    public void handlingError(String callerServerName, String trCode,
                              String errCode, String errMessage, NetReqOptions netReqOptions) {

    }

    @Override
    public void onRestoreActivity(Parameters params) {

    }

    @Override
    public void onFinishedCaptureView() {

    }

    @Override
    public void onApplicationWillTerminate() {

    }

    /**
     * Connects to the media scanner when constructed and scans the single path once connected. On
     * completion it disconnects and finishes the activity with the result.
     */
    class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private Context mContext = null;
        private MediaScannerConnection mMediaScannerConnection;
        private String mPath;

        public MediaScanner(Context context, String path) {
            mPath = path;
            mContext = context;
            mMediaScannerConnection = new MediaScannerConnection(context, this);
            mMediaScannerConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mMediaScannerConnection.scanFile(mPath, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // The scan callback may arrive off the main thread, so the toast is posted with
            // runOnUiThread.
            mMediaScannerConnection.disconnect();
            ((Activity)mContext).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(mContext, CommonLibUtil.getResourceString(mContext, "mp_addon_audiorecoder_save_complete"), Toast.LENGTH_SHORT).show();

                }
            });
            Log.d("onScanCompleted", "voice::path: "+ path +"  uri:: "+ uri);
            Intent data = new Intent();
            data.putExtra("TakeVoice_PATH",path);
            // When the scanner returns no URI, the extra is stored as null.
            data.putExtra("TakeVoice_URI",uri != null ? uri.toString() : null);
            ((Activity)mContext).setResult(Activity.RESULT_OK, data);
            ((Activity)mContext).finish();
        }
    }
}
