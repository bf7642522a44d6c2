/*
 * Records microphone audio to an MPEG-4/AAC file while driving three views in the caller's
 * Activity: a timer, a blinking record indicator and a file-name label, all looked up by resource
 * name. The constructor finds the views and computes the first file name. start() builds the
 * output path, prepares and starts MediaRecorder, and posts the first SET_TIME message. The
 * Handler then reposts itself about once a second for as long as isRecording is true. stop() halts
 * and frees the recorder, resets the views and computes a fresh file name for the next take.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * @ClassName     : AudioRecorder.java
 * @Description     : 음성녹음 - MediaRecorder 이용
 */
public class AudioRecorder {

  /**
   * Message code for timer ticks; the handler ignores any other code.
   */
  private final int SET_TIME = 0;

  private Handler mHandler = null;               
  /**
   * Gates the tick chain: once false, the next tick neither updates the views nor reposts, so the
   * timer loop ends.
   */
  private boolean isRecording = false;

  private Activity mCallerObject = null;      //호출한객체
  private MediaRecorder mRecorder = null;    
  private TextView mTimeTextView = null;      //시간표시 
  private TextView mFileNameTextView = null;   //파일이름 표시 
  private TextView mRecView = null;            //녹음 표시
  private String mFilePath = null;            //녹음될 파일의 경로 
  /**
   * Passed unchanged to CommonLibUtil.getNameWithNumber each time a file name is built.
   */
  private String mOverwrite = "Y";            //저장된파일이 있을경우 덮어쓸것인지 이어붙일이지여부
  private String mName = null;
  private String mFileName = null;
  /**
   * When non-empty, it is parsed as an int and treated as milliseconds, so the timer counts down
   * from it instead of up.
   */
  private String mLimitTime = null;           //녹음가능시간
  private long mStartTime = 0;                //녹음시작시간(millisecond)
  
  final String mDirPath = CommonLibHandler.getInstance().g_strRecForNative;  
  /**
   * The formatter below uses GMT+9, so subtracting this offset makes an elapsed duration print
   * from zero: 65,000 ms elapsed is formatted as 00:01:05.
   */
  final int GMT = 9 * 60 * 60 * 1000; //녹화시 시간맞추기위해!

  private int ID_NAME = 0;
  private int ID_TIME = 0;
  private int ID_IMAGE = 0;

  /**
   * @fname             : AudioRecorder
   * @Description       : 생성자
   * @param             : Activity- 호출하는 Activity객체, name-녹음파일명
   * @return            :          
   */
  public AudioRecorder(Activity activity, String name, String fileName, String overwrite) {
    mCallerObject = activity;
    mName = name;
    
    // Empty names and names starting with "/media/voice" become "", so getPath puts the file
    // directly under mDirPath plus "/".
    if (TextUtils.isEmpty(mName) || mName.startsWith("/media/voice")) {
      mName = "";
    }
    
    mFileName = fileName;
    mOverwrite = overwrite;

    // The caller's layout must contain views with the ids name, time and rec; initID resolves
    // these ids by name before findViewById uses them.
    initID(mCallerObject);
    mTimeTextView = (TextView)mCallerObject.findViewById(ID_TIME);      
    mFileNameTextView = (TextView)mCallerObject.findViewById(ID_NAME);
    mRecView = (TextView)mCallerObject.findViewById(ID_IMAGE);
    mTimeTextView.setText("00:00:00");
    mRecView.setVisibility(View.INVISIBLE);
    // Computed here so the label shows a name before recording starts; stop() computes the next
    // one.
    mFilePath = getFilePath(mOverwrite);
    mFileNameTextView.setText(mFilePath);

    mHandler = new Handler() {         
      
      /**
       * @Title               : handleMessage
       * @fname               : handleMessage
       * @Description         : timer처리
       * @param               : Message msg
       * @return              : void
       */
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case SET_TIME:
            //녹음중인 경우에만 실행 (녹음중이 아닌경우 다음타이머설정을안함)
            if (isRecording) {
              
              //시간 표시변경
              mTimeTextView.setText((String)msg.obj);
              
              //녹음시간처리 
              Calendar _calendar = Calendar.getInstance();
              // Milliseconds since start() recorded mStartTime.
              long _endTime = _calendar.getTimeInMillis() - mStartTime;
              SimpleDateFormat _sdf = new SimpleDateFormat("HH:mm:ss");
              _sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
              
              if (TextUtils.isEmpty(mLimitTime)) {
                _calendar.setTimeInMillis(_endTime - GMT);
              } else {
                //녹음가능시간에서 남은시간 표시
                int _limitTime = Integer.parseInt(mLimitTime);
                // Remaining time: with a limit of 60000 and 15000 ms elapsed, 45000 remains and is
                // shown as 00:00:45.
                _calendar.setTimeInMillis(((long)_limitTime - _endTime) - GMT );
              }
              
              //다음타이머설정
              Message _msg = obtainMessage(SET_TIME);
              // This text is only displayed at the next tick; each tick shows the value computed
              // one tick earlier.
              _msg.obj = _sdf.format(_calendar.getTime());
              // The delay aligns ticks to whole seconds after the start: at 1230 ms elapsed, the
              // wait is 770 ms.
              sendMessageDelayed(_msg, 1000 - (_endTime % 1000));
            
              //녹음표시 
              mRecView.setVisibility((mRecView.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
            
            }
            break;
          default:
            break;
        }
      }
      
    };
  }
    
  /**
   * @Title               : initID
   * @fname               : initID
   * @Description         : ID설정
   * @param               : Context context
   * @return              : void
   */
  private void initID(Context context) {
    Resources resources = context.getResources();      
    ID_NAME  = resources.getIdentifier("name", "id", context.getPackageName());
    ID_TIME  = resources.getIdentifier("time", "id", context.getPackageName());
    ID_IMAGE = resources.getIdentifier("rec", "id", context.getPackageName());
  }

  /**
   * @Title               : start
   * @fname               : start
   * @Description         : 녹음시작
   * @param               : void
   * @return              : String 
   * @throws IOException
   */
  public String start() throws IOException {
    // getPath throws before any recorder is created if storage is not mounted.
    String path = getPath();

    mRecorder = new MediaRecorder();
    // MediaRecorder needs this order: source, format, encoder, output file, then prepare() before
    // start().
    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    mRecorder.setOutputFile(path);
    mRecorder.prepare();

    Message _msg = mHandler.obtainMessage(SET_TIME);
    _msg.obj = "00:00:00";
    // Taken just before start() so that elapsed time matches the recording.
    mStartTime = Calendar.getInstance().getTimeInMillis();
    mRecorder.start();
    isRecording = true;
    // The first message shows 00:00:00 at once and starts the self-reposting tick chain.
    mHandler.sendMessage(_msg);   
    return path;
  }

  /**
   * @Title               : getPath
   * @fname               : getPath
   * @Description         : 정해진규칙에 따라 파일에 저장할경로생성
   * @param               : void
   * @return              : String
   * @throws IOException
   */
  private String getPath() throws IOException {
    // The result is mDirPath + mName + "/" + mFilePath.
    StringBuffer _sbPath = new StringBuffer(mDirPath); 
    _sbPath.append(mName).append("/");
    _sbPath.append(mFilePath);
    
    String _strPath = _sbPath.toString();
    String _strState = Environment.getExternalStorageState();

    if(!_strState.equals(Environment.MEDIA_MOUNTED))  {
      throw new IOException("SD Card is not mounted.  It is " + _strState + ".");
    }

    // Only the parent directory is created here; MediaRecorder creates the file itself.
    File _file = new File(_strPath).getParentFile();
    if (!_file.exists() && !_file.mkdirs()) {
      throw new IOException("Path to file could not be created.");
    }
    return _strPath;
  }

  /**
   * @Title               : stop
   * @fname               : stop
   * @Description         : 녹음종료
   * @param               : void
   * @return              : void
   * @throws IOException
   */
  public void stop() throws IOException {
    // Does nothing unless recording, so a second call leaves the views alone.
    if (isRecording) {
      if (mRecorder != null)
        mRecorder.stop(); 
      isRecording = false;
      if (mRecorder !=  null)
      	mRecorder.reset();
      // isRecording is already false, so release() only frees the recorder and sets it to null.
      release();
      mTimeTextView.setText("00:00:00");
      mFilePath = getFilePath(mOverwrite);
      mFileNameTextView.setText(mFilePath);
      mRecView.setVisibility(View.INVISIBLE);
    }
  }
    
  /**
   * @Title               : release
   * @fname               : release
   * @Description         : recorder를 해제
   * @param               : void
   * @return              : void
   */
  public void release() {

    if (mRecorder != null) {
      // Called on its own while recording, release() stops the recorder first but does not reset
      // the views.
      if (isRecording) {
        mRecorder.stop();   
        isRecording = false;
      }
      mRecorder.release();
    }
    mRecorder = null;
  }

  /**
   * @Title               : getFilePath
   * @fname               : getFilePath
   * @Description         : 디폴트 파일 이름을 만든다.
   * @param               : String overwrite
   * @return              : String 
   */
  private String getFilePath(String overwrite) {

    String _strFile = CommonLibUtil.getNameWithNumber(mName,"VOICE",mFileName,overwrite);
    // Keeps only the text after the last '/': "dir/name" becomes "name". If there is no '/', the
    // whole string is kept.
    String _strFileName = _strFile.substring(_strFile.lastIndexOf("/")+1);
    return _strFileName;
  
  }

  public boolean isRecording() { 
    return isRecording;
  }
}
