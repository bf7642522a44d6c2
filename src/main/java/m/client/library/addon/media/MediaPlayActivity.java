/*
 * Plays the "url" parameter in a CustomVideoView with a MediaController. A blocking progress
 * dialog shows until the player is prepared and again whenever it buffers. A touch shows the
 * overlay menu of full-screen, original-size and close buttons, and MessageHandler hides it after
 * three seconds. The playback position is saved with the instance state, restored into a field and
 * applied when the player is prepared, where a nonzero position leaves playback paused.
 */
package m.client.library.addon.media;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.view.AbstractActivity;

public class MediaPlayActivity extends AbstractActivity {
	private CustomVideoView mCustomVideoView;
	private ProgressDialog progressDialog;
	private MediaController mediaControls;

	private LinearLayout mMenuLayout;
	private ImageButton mFullScreenBtn;
	private ImageButton mOriginScreenBtn;
	private ImageButton mCancelBtn;

	private static final int sDefaultTimeout = 3000;
	/**
	 * Static, so the flag is shared by all instances; the handler resets it when the menu hides.
	 */
	private static boolean mShowing = false;
	private static final int MENU_FADE_OUT = 1;

	/**
	 * Created in onCreate on the main thread, so its messages are handled there.
	 */
	private Handler mHandler;
	/**
	 * Restored position in milliseconds; 0 means play from the start.
	 */
	private int position = 0;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    String url = (String) mParams.getParam("url");
	    Resources rs = getResources();

		setContentView(rs.getIdentifier("activity_media_player", "layout", getPackageName()));
		// create the media controller for the video view
		if (mediaControls == null) {
			mediaControls = new MediaController(MediaPlayActivity.this);
		}

		mCustomVideoView = (CustomVideoView) findViewById(rs.getIdentifier("customVideoView", "id", getPackageName()));
		mMenuLayout = (LinearLayout) findViewById(rs.getIdentifier("menuLayout", "id", getPackageName()));
		mHandler = new MessageHandler(mMenuLayout);

		progressDialog = new ProgressDialog(MediaPlayActivity.this);
		progressDialog.setMessage("Buffering...");
		// Not cancelable, so the user cannot dismiss it while the video prepares.
		progressDialog.setCancelable(false);
		progressDialog.show();

		try {
			// set the media controller in the VideoView
			mCustomVideoView.setMediaController(mediaControls);
			mCustomVideoView.setVideoURI(Uri.parse(url));

		} catch (Exception e) {
			e.printStackTrace();
		}

		mCustomVideoView.requestFocus();
		
		mCustomVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// close the progress bar and play the video
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressDialog.dismiss();
				// A nonzero position means the screen was re-created, so playback seeks there and
				// stays paused.
				mCustomVideoView.seekTo(position);
				if (position == 0) {
					mCustomVideoView.start();
				} else {
					mCustomVideoView.pause();
				}
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
							progressDialog.show();
						}
						else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
							progressDialog.dismiss();
						}
						// Returning false reports that the info event was not handled.
						return false;
					}
				});
			}
		});
		
		mFullScreenBtn = (ImageButton) findViewById(rs.getIdentifier("fullscreenBtn", "id", getPackageName()));
		// The listener uses mOriginScreenBtn, which is assigned below. This works because clicks
		// arrive only after onCreate returns.
		mFullScreenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mCustomVideoView.setDisplayMode(CustomVideoView.DisplayMode.FULL_SCREEN);
				mFullScreenBtn.setVisibility(View.GONE);
				mOriginScreenBtn.setVisibility(View.VISIBLE);
			}
		});
		
		mOriginScreenBtn = (ImageButton) findViewById(rs.getIdentifier("originscreenBtn", "id", getPackageName()));
		mOriginScreenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mCustomVideoView.setDisplayMode(CustomVideoView.DisplayMode.ORIGINAL);
				mFullScreenBtn.setVisibility(View.VISIBLE);
				mOriginScreenBtn.setVisibility(View.GONE);
			}
		});

		mCancelBtn = (ImageButton) findViewById(rs.getIdentifier("cancelBtn", "id", getPackageName()));
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saves the position in milliseconds under "Position", the key onRestoreInstanceState
    	// reads back.
    	outState.putInt("Position", mCustomVideoView.getCurrentPosition());
    	mCustomVideoView.pause();
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	position = savedInstanceState.getInt("Position");
    	// Also kept in the field so the prepared listener seeks there and stays paused.
    	mCustomVideoView.seekTo(position);
    }

    @Override
    public void onDestroy() {
    	// Dismissing here keeps the dialog's window from outliving the activity.
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    	}
    	super.onDestroy();
    }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a hidden menu is shown and scheduled to hide; touches while it is visible do not
		// extend the timeout.
		if(!mShowing) {
			mMenuLayout.setVisibility(View.VISIBLE);
			hiddenMenu(sDefaultTimeout);
			mShowing = true;
		}
		return super.onTouchEvent(event);
	}
	
	public void hiddenMenu(int timeout) {
		Message msg = mHandler.obtainMessage(MENU_FADE_OUT);
		// Any pending fade-out is removed first so only the newest timer fires. A timeout of 0
		// schedules nothing and leaves the menu shown.
		if(timeout != 0) {
			mHandler.removeMessages(MENU_FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}
	}
	
	/**
	 * A static handler holding only the menu layout; MENU_FADE_OUT hides the layout and clears the
	 * shared flag.
	 */
	private static class MessageHandler extends Handler {
		private final LinearLayout mLayout;
		
		MessageHandler(LinearLayout layout) {
			mLayout = layout;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MENU_FADE_OUT:
				mLayout.setVisibility(View.GONE);
				mShowing = false;
				break;
			}
		}
	}
	
	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * The network and restore hooks required by AbstractActivity are empty here.
	 */
	@Override
	public void requestData(String stTrCode, String otherInfos, DataHandler dhSendData, NetReqOptions netReqOptions) {
		
	}

	@Override
	public void responseData(int nDataType, String stTrCode, String otherInfos, String dhRecvData, NetReqOptions netReqOpt) {
		
	}

	@Override
	public void handlingError(String callerServerName, String trCode, String errCode, String errMessage, NetReqOptions netReqOpt) {
		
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
}
