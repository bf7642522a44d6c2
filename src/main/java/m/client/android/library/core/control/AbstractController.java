/*
 * Builds and starts Android intents for moving between pages, and finishes pages for back
 * navigation. moveActivity turns a target index into an intent: an in-app activity resolved by
 * name through ClassManager, a system picker, camera or viewer intent, or the caller's own intent
 * for any other index. It then sets launch flags from the action type, copies orientation,
 * animation and action type into the Parameters sent as the "PARAMS" extra, and starts the page
 * for a result. The actionHistoryBack overloads record the back animation on the current page,
 * hand the back parameters to CommonLibHandler, and finish that page on the UI thread unless it is
 * the only page in history. The callerActivity field stored by moveActivity is reused by the
 * three-argument actionHistoryBack.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IParameterManageable;
import m.client.android.library.core.view.MainActivity;

public abstract class AbstractController {

	/**
	 * 이동할 페이지의 Intent.
	 */
	Intent intent = null;

	/**
	 * Set by moveActivity; the three-argument actionHistoryBack falls back to the top of history
	 * when this is still null, and uses it to post the finish onto the UI thread.
	 */
	private Activity callerActivity = null;

	/**
	 * Holds the last index passed to moveActivity; it starts at 61442, the index that opens the
	 * main or base page.
	 */
	protected int nCurrentActInx = 61442;

	/**
	 * True only when the default branch launched the caller's own intent; action type 5 then takes
	 * the target name from that intent's component instead of TARGET_URL.
	 */
	private boolean nativeActivity;

	/**
	 * Method Description : Activity 이동
	 * 
	 * @param userIntent            사용자 정의 페이지로 이동 시 Intent 객체
	 * @param nextActivityIdx      다음 페이지 Index
	 * @param nextActionType        다음 페이지 이동 유형
	 * @param callerActivity            호출 페이지
	 * @param animationType         페이지 전환 효과
	 * @param params                사용자 정의 데이터
	 */
	protected void moveActivity(Intent userIntent, int nextActivityIdx, int nextActionType, Activity callerActivity,
			String animationType, Parameters params) {
		Logger.print("nextActivityIdx : " + nextActivityIdx);
		// Recorded before the switch, so the early returns for 61452 and 61456 still update it.
		nCurrentActInx = nextActivityIdx;
		this.callerActivity = callerActivity;
		nativeActivity = false;
		switch (nextActivityIdx) {
		case 61442:
			if (CommonLibHandler.getInstance().m_bIsOldVersion) {
				intent = new Intent(this.callerActivity,
						ClassManager.getClass(this.callerActivity.getApplicationContext(), "MainActivity"));
			} else {
				intent = new Intent(this.callerActivity,
						ClassManager.getClass(this.callerActivity.getApplicationContext(), "BaseActivity"));
			}
			break;
		case 61443:
			break;
		case 61446:
			intent = new Intent(this.callerActivity,
					ClassManager.getClass(this.callerActivity.getApplicationContext(), "ImageList1Activity"));
			// Requires the caller to be an AbstractActivity; these media options come from the
			// caller's own Parameters, not from the params argument.
			Parameters inputParams = ((AbstractActivity) callerActivity).getParameters();

			String mediaType2 = (String) inputParams.getParam("mediaType");
			String detailMode = (String) inputParams.getParam("detailMode");
			String zoomMode = (String) inputParams.getParam("zoomMode");
			String columns = (String) inputParams.getParam("columns");

			intent.putExtra("mediaType", mediaType2);
			intent.putExtra("detailMode", detailMode);
			intent.putExtra("zoomMode", zoomMode);
			intent.putExtra("columns", columns);
			break;
		case 61447:
			intent = new Intent(this.callerActivity,
					ClassManager.getClass(this.callerActivity.getApplicationContext(), "ImageList2Activity"));
			break;
		case 61466:
			intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/* video/*");
			break;
		case 61444:
			intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			break;
		case 61445:
			intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("video/*");
			break;
		case 61454:
			intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			break;

		case 61448:
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			String direction = (String) ((AbstractActivity) callerActivity).getParameters()
					.getParam("TakePhoto_Direction");
			// "FRONT" sets camerasensortype 2 and CAMERA_FACING 1; any other value, including
			// null, sets 1 and 0.
			if ("FRONT".equals(direction)) {
				intent.putExtra("camerasensortype", 2); // 전면 카메라 설정 코드
				intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			} else {
				intent.putExtra("camerasensortype", 1); // 후면 카메라 설정 코드
				intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
			}

			String fileName = (String) ((AbstractActivity) callerActivity).getParameters()
					.getParam("TakePhoto_URI");
			// With a non-empty path the parent directories are created first, so the camera app
			// can write the photo to that file.
			if (fileName.length() != 0) {

				File file = new File(fileName);
				file.getParentFile().mkdirs();
				Uri fileUri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				intent.putExtra("return-data", true);
			}
			break;

		case 61449:
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			direction = (String) ((AbstractActivity) callerActivity).getParameters()
					.getParam("TakeMovie_Direction");

			if ("FRONT".equals(direction)) {
				intent.putExtra("camerasensortype", 2); // 전면 카메라 설정 코드
				intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			} else {
				intent.putExtra("camerasensortype", 1); // 후면 카메라 설정 코드
				intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
			}

			fileName = (String) ((AbstractActivity) callerActivity).getParameters().getParam("TakeMovie_URI");
			if ("COMMON".equals(fileName)) {

				File file = new File(fileName);
				file.mkdirs();
				Uri fileUri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				intent.putExtra("return-data", true);
			}
			break;

		case 61450:
			intent = new Intent(this.callerActivity,
					ClassManager.getClass(this.callerActivity.getApplicationContext(), "AudioRecoderActivity"));
			break;
		case 61451:
			intent = new Intent(this.callerActivity,
					ClassManager.getClass(this.callerActivity.getApplicationContext(), "MediaPlayActivity"));
			break;
		case 61464:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse((String) params.getParam("url")), "audio/*");
			// Cleared so that the later block adds no "PARAMS" extra to the audio viewer intent.
			params = null;
			break;

		case 61455:
			intent = new Intent(this.callerActivity,
					ClassManager.getClass(this.callerActivity.getApplicationContext(), "TransparentActivity"));
			break;

		case 61452:
			String url = (String) params.getParam("url");
			intent = new Intent(Intent.ACTION_VIEW);
			// The url is opened directly, with no flags, extras or loading progress; a value
			// without an "http" prefix is logged and nothing starts, while "https" passes because
			// it also starts with "http".
			if (!url.startsWith("http")) {
				PLog.e("AbstractController", "URI Schema not found");
				return;
			}
			intent.setData(Uri.parse(url));
			callerActivity.startActivity(intent);
			return;

		case 61456:
			// 클래스 이름으로 찾지 못하면 ClassManager에서 찾는다.
			Class<?> targetClass;
			// TARGET_URL is tried first as a fully qualified class name; any failure falls back to
			// a lookup by name through ClassManager.
			try {
				targetClass = Class.forName((String) params.getParam("TARGET_URL"));
			} catch (Exception e) {
				targetClass = ClassManager.getClass(this.callerActivity.getApplicationContext(),
						(String) params.getParam("TARGET_URL"));
			}
			intent = new Intent(this.callerActivity, targetClass);
			// The transition is forced to none here, while the requested animationType is still
			// passed on to the new page as ANI_TYPE.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			if (params != null) {
				params.putParam("ANI_TYPE", animationType);
				params.putParam("ACTION_TYPE", String.valueOf(nextActionType));
				intent.putExtra("PARAMS", params);
			}
			this.callerActivity.startActivityForResult(intent, nextActivityIdx);
			CommonLibUtil.activityAnimation("NONE", this.callerActivity);
			return;

		default:
			// Any index not listed above launches the caller-supplied intent unchanged, and the
			// handler is flagged that the app is moving to another activity.
			CommonLibHandler.getInstance().willMoveOtherActivity = true;
			intent = userIntent;
			nativeActivity = true;
			break;
		}

		// Action type 1 maps to single top, 2 to new task, 4 to reorder to front, and 5 to the
		// history lookup below; any other value, such as 3, leaves no flag.
		int flags = 0;
		switch (nextActionType) {
		case 1:
			flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
			break;
		case 2:
			flags = Intent.FLAG_ACTIVITY_NEW_TASK;
			break;
		case 4:
			flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
			break;
		case 5:
			String SCREEN_TARGET_URL = "";
			// The key is compared with screenName of pages in history, so a web page's TARGET_URL
			// is trimmed and normalised through Utils.makePath the same way.
			if (nativeActivity) {
				ComponentName cn = intent.getComponent();
				SCREEN_TARGET_URL = cn.getClassName();
			} else {
				SCREEN_TARGET_URL = (String) params.getParam("TARGET_URL");
				SCREEN_TARGET_URL = Utils.makePath(SCREEN_TARGET_URL.trim());
			}

			boolean bIsTopAc = false;
			// Any failure here, such as a top page that is not an AbstractActivity, is caught and
			// counts as "not on top".
			try {
				Activity topActivity = ActivityHistoryManager.getInstance().getTopActivity();
				if (((AbstractActivity) topActivity).screenName.equals(SCREEN_TARGET_URL)) {
					bIsTopAc = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// removeClearTopActivity runs only when the target is not on top; if it also fails,
			// SHOULD_REMOVE_ACTS is set and a new page is launched, otherwise the existing page is
			// shown again and no new activity starts.
			if (!bIsTopAc && !ActivityHistoryManager.getInstance().removeClearTopActivity(SCREEN_TARGET_URL)) {
				params.putParam("SHOULD_REMOVE_ACTS", "Y");
			} else {
				CommonLibHandler.getInstance().setBackParameter((String) params.getParam("PARAMETERS"));
				AbstractActivity eLastActivity = (AbstractActivity) ActivityHistoryManager.getInstance()
						.getTopActivity();
				Parameters eLastParams = eLastActivity.getParameters();
				eLastParams.putParam("BK_ANI_TYPE", animationType);

				String cleartop_ani = animationType;
				// "DEFAULT" becomes "SLIDE_RIGHT" because this path goes backward to an existing
				// page.
				if (cleartop_ani != null && cleartop_ani.equals("DEFAULT"))
					cleartop_ani = "SLIDE_RIGHT";
				CommonLibUtil.activityAnimation(cleartop_ani, this.callerActivity);
				// Nothing is finished when the target is already on top; otherwise the top page is
				// finished unless it is a MainActivity whose screenName equals the target.
				if (!bIsTopAc) {
					if (!(eLastActivity instanceof MainActivity)
							|| !((AbstractActivity) eLastActivity).screenName.equals(SCREEN_TARGET_URL))
						eLastActivity.finish();
				}
				return;
			}
			break;
		}
		// With flags 0 this call changes nothing.
		intent.addFlags(flags);
		if (params != null) {
			String ORIENT_TYPE = (String) params.getParam("ORIENT_TYPE");
			String IS_START_PAGE = (String) params.getParam("IS_START_PAGE");
			boolean isStartPage = false;
			if (IS_START_PAGE != null)
				isStartPage = Boolean.parseBoolean(IS_START_PAGE);
			// A start page keeps its ORIENT_TYPE as given; for other pages a missing or empty
			// value takes the global orientation, and "DEFAULT" is replaced by it too unless the
			// global value is itself "DEFAULT", so global "PORTRAIT" with page "DEFAULT" gives
			// "PORTRAIT".
			if (!isStartPage) {
				if (ORIENT_TYPE == null || ORIENT_TYPE.equals("")) {
					params.putParam("ORIENT_TYPE", CommonLibHandler.getInstance().g_Orientation);
				} else if (!CommonLibHandler.getInstance().g_Orientation.equalsIgnoreCase("DEFAULT")
						&& ORIENT_TYPE.equalsIgnoreCase("DEFAULT")) {
					params.putParam("ORIENT_TYPE", CommonLibHandler.getInstance().g_Orientation);
				}
			}
			params.putParam("ANI_TYPE", animationType);
			// param에 action 전환 유형 세팅
			params.putParam("ACTION_TYPE", String.valueOf(nextActionType));
			intent.putExtra("PARAMS", params);
		}
		// The caller's current orientation goes along so the new page can compare it with its own.
		intent.putExtra("PRE_ACT_ORI", this.callerActivity.getResources().getConfiguration().orientation);
		CommonLibUtil.showLoadingProgress(this.callerActivity);
		// The request code is the target index, so the caller's result handler can tell which kind
		// of page returned.
		this.callerActivity.startActivityForResult(intent, nextActivityIdx);

		if (this.callerActivity instanceof AbstractActivity) {
			String beforActionType = (String) ((AbstractActivity) this.callerActivity).getParameters()
					.getParam("ACTION_TYPE");
			// A caller that was itself opened with action type 3 is dropped from history once it
			// opens another page.
			if (beforActionType != null && Integer.parseInt(beforActionType) == 3) {
				ActivityHistoryManager.getInstance().removeActivity(this.callerActivity);
			}
		}

	}

	/**
	 * Method Description : 페이지 이전(뒤로가기)
	 * 
	 * @param params                사용자 정의 데이터
	 * @param animationType         페이지 전환 효과
	 */
	public void actionHistoryBack(final Parameters params, final String animationType) {

		// The top of history is taken as the current page and must implement IParameterManageable;
		// the back animation is stored on it as BK_ANI_TYPE.
		final Activity currentActivity = ActivityHistoryManager.getInstance().getTopActivity();
		// parameter에 넘길 페이지를 정보를 넣는다.
		IParameterManageable parameterManageable = (IParameterManageable) currentActivity;
		parameterManageable.getParameters().putParam("BK_ANI_TYPE", animationType);

		final Intent targetIntent = null;
		currentActivity.setResult(Activity.RESULT_OK, targetIntent);
		// The back parameters are passed on in their string form from getParamString.
		CommonLibHandler.getInstance().setBackParameter(params.getParamString());

		// With one page or none in history nothing is finished and the call only logs.
		if (ActivityHistoryManager.getInstance().getActivityHistoryCount() <= 1) {
			Logger.e("last page");
		} else {
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentActivity.finish();
					// The animation is applied after finish so it covers the transition to the
					// page beneath.
					CommonLibUtil.activityAnimation(animationType, currentActivity);
				}
			});
		}

	}

	/**
	 * Method Description : 페이지 이전(뒤로가기)
	 * 
	 * @param params                사용자 정의 데이터
	 * @param animationType         페이지 전환 효과
	 */
	public void actionHistoryBack(final String params, final String animationType) {

		// Same flow as the Parameters overload, but with an empty result intent, parameters
		// already a string, and "DEFAULT" mapped to "SLIDE_RIGHT".
		final Activity currentActivity = ActivityHistoryManager.getInstance().getTopActivity();
		// parameter에 넘길 페이지를 정보를 넣는다.
		final IParameterManageable parameterManageable = (IParameterManageable) currentActivity;
		parameterManageable.getParameters().putParam("BK_ANI_TYPE", animationType);

		final Intent targetIntent = new Intent();
		currentActivity.setResult(Activity.RESULT_OK, targetIntent);
		CommonLibHandler.getInstance().setBackParameter(params);

		if (ActivityHistoryManager.getInstance().getActivityHistoryCount() <= 1) {
			Logger.e("last page");
		} else {
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentActivity.finish();
					if (animationType.equals("DEFAULT")) {
						CommonLibUtil.activityAnimation("SLIDE_RIGHT", currentActivity);
					} else {
						CommonLibUtil.activityAnimation(animationType, currentActivity);
					}
				}
			});
		}
	}

	/**
	 * Method Description : 페이지 이전(뒤로가기)
	 * 
	 * @param params                사용자 정의 데이터
	 * @param animationType         페이지 전환 효과
	 */
	public void actionHistoryBack(final Activity activity, final String params, final String animationType) {

		// Finishes the given activity rather than the top of history; "DEFAULT" becomes
		// "SLIDE_RIGHT" only when m_iDefaultAnimation is 1, otherwise the type is passed through
		// as is.
		final Activity currentActivity = activity;
		// parameter에 넘길 페이지를 정보를 넣는다.
		final IParameterManageable parameterManageable = (IParameterManageable) currentActivity;
		parameterManageable.getParameters().putParam("BK_ANI_TYPE", animationType);

		final Intent targetIntent = new Intent();
		currentActivity.setResult(Activity.RESULT_OK, targetIntent);
		CommonLibHandler.getInstance().setBackParameter(params);

		if (ActivityHistoryManager.getInstance().getActivityHistoryCount() <= 1) {
			Logger.e("last page");
		} else {
			if (this.callerActivity == null) {
				Logger.i("caller activity historyback [0x01]");
				this.callerActivity = ActivityHistoryManager.getInstance().getTopActivity();
			}
			// If no caller was stored and history has no top page, the current activity is not
			// finished.
			if (this.callerActivity != null) {
				Logger.i("caller activity historyback");
				this.callerActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// 현재 Activity를 종료시킨다.
						if (currentActivity != null) {
							Logger.i("activity finish");
							currentActivity.finish();
							if (animationType.equals("DEFAULT")
									&& CommonLibHandler.getInstance().m_iDefaultAnimation == 1) {
								CommonLibUtil.activityAnimation("SLIDE_RIGHT", currentActivity);
							} else {
								CommonLibUtil.activityAnimation(animationType, currentActivity);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Method Description : Activity 이동
	 * 
	 * @param nextActivityIdx      다음 페이지 Index
	 * @param nextActionType        다음 페이지 이동 유형
	 * @param callerActivity            호출 페이지
	 * @param animationType         페이지 전환 효과
	 * @param params                사용자 정의 데이터
	 */
	public abstract void actionMoveActivity(int nextActivityIdx, int nextActionType, Activity callerActivity,
			String animationType, Parameters params);

	/**
	 * Method Description : Activity 이동
	 * 
	 * @param nextActivityIdx      다음 페이지 Index
	 * @param nextActionType        다음 페이지 이동 유형
	 * @param callerActivity            호출 페이지
	 * @param animationType         페이지 전환 효과
	 * @param params                사용자 정의 데이터
	 */
	public abstract void actionMoveActivity(int nextActivityIdx, int nextActionType, Activity callerActivity,
			String animationType, Parameters params, String dataPath);
}
