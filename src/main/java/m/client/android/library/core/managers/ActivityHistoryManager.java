/*
 * Keeps a process-wide stack of open screens as three parallel lists (integer ids, screen names
 * and Activity objects) in which one index names one entry and index 0 is the oldest. Screens are
 * pushed with addActivity and taken off with removeActivity, removeClearTopActivity or
 * removeAllActivities; these finish the Activity and drop all three list entries together so the
 * indexes stay aligned. Lookups match by id, by index, or by the last segment of a screen name,
 * which is either a slash-separated html path or a dot-separated class name. The name of the last
 * removed page is stored for later reading through getPrevPage.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.Iterator;
import java.util.LinkedList;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.LoadingProgressDialog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistoryManager {

	public static final int ACTIVITY_TYPE_WEB = 0;
	public static final int ACTIVITY_TYPE_NATIVE = 1;

	/**
	 * Lazily created by getInstance with double-checked locking; every caller shares this one
	 * stack.
	 */
	private static ActivityHistoryManager instance = null;

	/**
	 * Set by removeActivity from the removed screen, either the name of its last MPWebView or its
	 * class simple name.
	 */
	private String m_strPrevPage = "";

	/**
	 * Index i in this list, mScreenName and mActivities describes the same screen, so every
	 * insert, set or removal must touch all three lists.
	 */
	private LinkedList<Integer> mActivityId;
	private LinkedList<String> mScreenName;
	private LinkedList<Activity> mActivities;

	private ActivityHistoryManager() {
		mActivityId = new LinkedList<Integer>();
		mScreenName = new LinkedList<String>();
		mActivities = new LinkedList<Activity>();
	}

	public static ActivityHistoryManager getInstance() {

		if (ActivityHistoryManager.instance == null) {
			synchronized (ActivityHistoryManager.class) {
				if (ActivityHistoryManager.instance == null) {
					ActivityHistoryManager.instance = new ActivityHistoryManager();
				}
			}
		}

		return ActivityHistoryManager.instance;

	}

	/**
	 * Pushes a new entry on top of the stack; duplicate ids or names are not rejected.
	 */
	public void addActivity(Integer activityId, String screenName,
			Activity activity) {
		mActivityId.add(activityId);
		mScreenName.add(screenName);
		mActivities.add(activity);
	}

	/**
	 * Replaces the entry at the given index in all three lists; an index outside 0..size-1 throws
	 * from LinkedList.set.
	 */
	public void setActivity(Integer loaction, Integer activityId,
			String screenName, Activity activity) {
		mActivityId.set(loaction, activityId);
		mScreenName.set(loaction, screenName);
		mActivities.set(loaction, activity);
	}

	/**
	 * Returns the newest entry, or null when the stack is empty.
	 */
	public Activity getTopActivity() {
		return mActivities.size() > 0 ? mActivities.get(mActivities.size() - 1)
				: null;
	}

	public int getActivityHistoryCount() {
		return mActivities.size();
	}

	/**
	 * Activity 스택에서 screenName 에 해당하는 Activity 위에 쌓인 Activity 를 모두 종료한다.
	 * 
	 * @param screenName
	 *            기준점이 되는 화면 이름
	 */
	public boolean removeClearTopActivity(String screenName) {
		int count;
		Activity activities;

		// With one entry or fewer, or when the name is not on the stack at all, nothing is
		// finished and false is returned.
		if (mActivityId.size() > 1) {
			if (mScreenName.contains(screenName)) {
				PLog.e("removeClearTopActivity", screenName);
			} else {
				return false;
			}

		} else {
			return false;
		}


		// Walks from the top down, finishing and dropping every entry until the first one whose
		// trimmed name equals screenName. Example: stack [A, B, C] with screenName "A" finishes C,
		// then B, then returns true at A, leaving [A].
		count = mActivityId.size() - 1;

		for (int i = count; i >= 0; i--) {


			// The contains() check above compares untrimmed names, so a stored name with
			// surrounding spaces passes here but not there.
			if (mScreenName.get(i).trim().equals(screenName)) {
				return true;
			}

			mActivityId.remove(i);
			mScreenName.remove(i);

			activities = mActivities.get(i);


			activities.finish();
			mActivities.remove(i);


		}

		return false;
	}

	/**
	 * 주어진 index 까지 이전 Activity를 모두 종료한다.
	 * 
	 * @param untilIdx
	 *            주어진 index
	 */
	public void removeActivitiesUtilIndex(int untilIdx) {
		// Calls finish() on entries 0..untilIdx-1, top-most first; the lists themselves keep those
		// entries. Example: untilIdx 2 finishes index 1, then index 0.
		if (mActivityId.size() > 0) {
			for (int j = untilIdx - 1; j >= 0; j--) {
				mActivities.get(j).finish();
			}
		}
	}

	/**
	 * Returns false when the Activity is not on the stack. When willUseFinish is false the entry
	 * is only dropped from the lists and the caller stays responsible for ending the Activity.
	 */
	public boolean removeActivity(Activity activity, boolean willUseFinish) {
		boolean _result = false;

		int _idx = mActivities.indexOf(activity);
		if (_idx != -1) {
			Activity _act = mActivities.get(_idx);
			// Records the page being left before it is removed, so getPrevPage reports it
			// afterwards.
			if( _act instanceof MainActivity)
				ActivityHistoryManager.getInstance().setPrevPage(((MainActivity)_act).getSubViewFlipper());
			else
				ActivityHistoryManager.getInstance().setPrevPage(_act.getClass().getSimpleName());

			mActivityId.remove(_idx);
			mScreenName.remove(_idx);
			mActivities.remove(_idx);

			if (willUseFinish)
				_act.finish();
			_result = true;

		}

		return _result;
	}

	/**
	 * Same as removeActivity(activity, true): the entry is dropped and the Activity is finished.
	 */
	public boolean removeActivity(Activity activity) {
		boolean _result = false;

		int _idx = mActivities.indexOf(activity);
		if (_idx != -1) {
			_result = removeActivity(activity, true);
		}

		return _result;
	}

	public boolean renameScreenName(Activity activity, String screenName) {
		int selectedIndex = mActivities.indexOf(activity);

		boolean isSuccess = false;
		if (selectedIndex > -1) {
			mScreenName.set(selectedIndex, screenName);
			isSuccess = true;
		}

		return isSuccess;
	}

	/**
	 * 해당 activity id에 해당하는 Activity가 존재하는지 여부를 반환
	 * 
	 * @param activityId
	 *            해당 activity id
	 */
	public boolean isExistActivity(Integer activityId) {
		// Linear scan by Integer.equals, so a null activityId never matches and yields false.
		boolean isExist = false;
		boolean isFind = false;

		for (Integer i : mActivityId) {
			if (i.equals(activityId)) {
				isFind = true;
				break;
			}
		}

		if (isFind)
			isExist = true;

		return isExist;
	}

	/**
	 * 해당 activity id에 해당하는 Activity를 가져오기
	 * 
	 * @param activityId
	 *            해당 activity id
	 */
	public Activity getCurrentActivity(Integer activityId) {
		Activity activity = null;

		// Returns the oldest entry with this id when ids repeat, or null when none match.
		for (int i = 0; i <= mActivityId.size() - 1; i++) {
			if (mActivityId.get(i).equals(activityId)) {
				activity = mActivities.get(i);
				break;
			}
		}
		return activity;
	}
	
	/**
	 * 해당 HTML class에 해당하는 첫번째 Activity를 반환
	 * 
	 * @param html_class
	 *            HTML class name
	 */
	public Activity getCurrentActivity(String html_class) {
		Activity activity = null;
		int count = 0;
		JSONArray jsonArray = new JSONArray();
		
		String[] arr;
		
		// The id values are not used; the loop only runs once per entry, with count as the index
		// into the name and Activity lists.
		for (Integer i : mActivityId) {
			if (mActivityId.size() > count) {
				
				String screenName = mScreenName.get(count++);

				// Html names compare by their last path segment, so "www/html/main.html" matches
				// "main.html"; other names compare by their last dot segment, so "com.app.Main"
				// matches "Main". The scan starts at index 0, so the oldest match wins.
				if( screenName.contains(".html") ){
					arr = screenName.split("\\/");
					if (html_class.equals(arr[arr.length - 1])) {
						activity = mActivities.get(count - 1);
						return activity;
					}
				}
				else{
					arr = screenName.split("\\.");
					if (html_class.equals(arr[arr.length - 1])) {
						activity = mActivities.get(count - 1);
						return activity;
					}
				}
					
			}
		}

		return null;
	}
	
	/**
	 * 해당 HTML class에 해당하는 첫번째 Activity를 반환
	 * 
	 * @param html_class
	 *            HTML class name
	 */
	public Activity gotoTopActivity(String html_class) {
		// Same bottom-up search as getCurrentActivity(String); it only returns the match and
		// finishes nothing.
		Activity activity = null;
		int count = 0;
		JSONArray jsonArray = new JSONArray();
		
		String[] arr;
		
		for (Integer i : mActivityId) {
			if (mActivityId.size() > count) {
				
				String screenName = mScreenName.get(count++);

				if( screenName.contains(".html") ){
					arr = screenName.split("\\/");
					if (html_class.equals(arr[arr.length - 1])) {
						activity = mActivities.get(count - 1);
						return activity;
					}
				}
				else{
					arr = screenName.split("\\.");
					if (html_class.equals(arr[arr.length - 1])) {
						activity = mActivities.get(count - 1);
						return activity;
					}
				}
					
			}
		}

		return null;
	}
	

	/**
	 * location값에 해당하는 Activity를 가져오기
	 * 
	 * @param location
	 *            해당 Activity의 위치 값
	 */
	public Activity getCurrentActivityByIndex(Integer location) {
		Activity activity = null;

		// A negative location is clamped to 0, so any value at or below size-1 on a non-empty
		// stack returns an entry; anything larger returns null.
		if (mActivities.size() > 0
				&& location <= this.mActivities.size() - 1) {

			location = (location > 0) ? location : 0;
			activity = mActivities.get(location);

		}
		return activity;
	}

	/**
	 * 해당 Activity 의 index값을 반환
	 * 
	 * @param activity
	 */
	public int getCurrentAcitvityIndex(Activity activity) {
		return mActivities.indexOf(activity);
	}

	/**
	 * 해당 Activity 의 screenName 값을 반환
	 * 
	 * @param activity
	 */
	public String getCurrentAcitvityName(Activity activity) {
		String screenName = "";

		if (activity != null) {
			int selectedIndex = mActivities.indexOf(activity);
			if (selectedIndex > -1) {
				screenName = mScreenName.get(selectedIndex);
			}
		}

		return screenName;
	}

	/**
	 * 해당 Activity 의 screenName 값을 반환
	 * 
	 * @param index
	 *            Activity 의 index 값
	 */
	public String getCurrentAcitvityName(int index) {
		String screenName = "";

		// Out-of-range indexes, negative ones included, give an empty string instead of throwing.
		if (index < mActivities.size() && index > -1) {
			screenName = mScreenName.get(index);
		}

		return screenName;
	}

	/**
	 * 해당 index 의 Activity 를 반환
	 * 
	 * @param index
	 *            Activity 의 index 값
	 */
	public Activity getPageInfo(int index) {
		Activity activity = null;

		// Only the upper bound is checked; a negative index reaches LinkedList.get and throws.
		if (index < mActivities.size()) {
			activity = mActivities.get(index);
		}

		return activity;
	}

	/**
	 * 해당 html 관련 Class 의 Activity 를 반환
	 * 
	 * @param htmlClassName
	 *            html 관련 Class 이름
	 * @param fullPath
	 *            html 이 포함된 전체 파일 경로
	 * @param maxIndex
	 *            탐색 범위
	 */
	public Activity getPageInfo(String htmlClassName, String fullPath,
			int maxIndex) {
		// Scans downward from index maxIndex-1 to 0 and returns the first match, so the newest
		// match inside that range wins; fullPath is not read.
		synchronized (mActivityId) {
			int count = maxIndex;

			String screenName;
			String[] arr;

			// The iterator of this copy never advances; the loop ends when count reaches zero or a
			// match returns, and it only stops early when the list is empty.
			LinkedList<Integer> actList = (LinkedList<Integer>) mActivityId
					.clone();
			Iterator<Integer> it = actList.iterator();
			while (it.hasNext()) {
				Logger.i("" + it.hasNext());

				if (count <= 0) {
					break;
				}

				screenName = mScreenName.get(--count);

				// URL names must equal htmlClassName exactly, after one leading slash is dropped
				// from htmlClassName; html names match on any substring; other names match on
				// their last dot segment.
				if (screenName.contains("http://")
						|| screenName.contains("https://")) {
					String compare = htmlClassName;
					if (htmlClassName.startsWith("/")) {
						compare = htmlClassName.replaceFirst("/", "");
					}

					if (compare.equals(screenName)) {
						return mActivities.get(count);
					}

				} else if (screenName.contains(".html")) {
					if (screenName.contains(htmlClassName)) {
						return mActivities.get(count);
					}
				} else {
					arr = screenName.split("\\.");
					if (arr[arr.length - 1].equals(htmlClassName)) {
						return mActivities.get(count);
					}
				}

			}

			return null;
		}
	}

	/**
	 * 해당 html 관련 Class 의 Activity 를 반환
	 * 
	 * @param htmlClassName
	 *            html 관련 Class 이름
	 * @param fullPath
	 *            html 이 포함된 전체 파일 경로
	 */
	public Activity getPageInfo(String htmlClassName, String fullPath) {
		// Passes size-1, so the search starts at index size-2 and the top entry is outside its
		// range.
		return getPageInfo(htmlClassName, fullPath, mActivityId.size() - 1);
	}

	public void removeAllActivities() {

		if (mActivities.size() > 0) {

			// Every entry must be an AbstractActivity, or the cast throws before any list is
			// cleared.
			for (int i = mActivities.size() - 1; i >= 0; i--) {
				AbstractActivity activity = (AbstractActivity) mActivities
						.get(i);
				PLog.i("Remmove All Activities",
						"remove activity id[" + activity.getClassId() + "]");

				activity.finish();

				// The close animation is set to none and the pending transition to zero so the
				// screens close without animating.
				CommonLibUtil.activityAnimation("NONE",
						activity);
				activity.overridePendingTransition(0, 0);

			}
		}

		// The lists are cleared only after every Activity has had finish() called.
		mActivityId.clear();
		mScreenName.clear();
		mActivities.clear();

	}

	public void printStack() {

		// All stack logging is skipped unless the configured log level is below NONE.
		if (PLog.setLevel < PLog.NONE) {
			Iterator<Integer> it;
			int count = 0;
			Activity act;
			PLog.i("NaviStack Info","============================ Navigation Stack Info =============================\n");
			PLog.i("NaviStack Info","total count : " + mActivityId.size());

			if (mActivityId.size() > 0) {
				act = getCurrentActivityByIndex(mActivityId.size() - 1);

				// For a MainActivity the first child of its sub view flipper is skipped; the rest
				// are listed as tabs with the last path segment of each MPWebView name, and only
				// when there are more than two children.
				if (act == null || act instanceof MainActivity) {

					MainActivity mainAct = (MainActivity) act;
					mainAct.displayStackInfo();
					String actionType = mainAct.actionType;
					actionType = CommonLibUtil.getActionTypeString(Integer.parseInt(actionType));

					ViewFlipper viewStack = mainAct.getSubViewFlipper();

					if (viewStack != null) {

						int tabCount = viewStack.getChildCount() - 1;
						if (tabCount > 1) {
							PLog.i("NaviStack Info","current : " + mScreenName.get(mActivityId.size() - 1) + " / TAB | "+ actionType);
							String tabArr[];

							for (int tab_i = 1; tab_i < viewStack.getChildCount(); tab_i++) {
								MPWebView mpWebView = (MPWebView) viewStack.getChildAt(tab_i);
								String str = mpWebView.getName();
								tabArr = str.split("\\/");
								PLog.i("NaviStack Info","       -> ( " + tab_i + ") " + tabArr[tabArr.length - 1]	+ "\n");
							}
						} else {
							PLog.i("NaviStack Info","current : " + mScreenName.get(mActivityId.size() - 1) + "  "	+ actionType);
						}
					}

				} else {
					PLog.i("NaviStack Info","current : " + mScreenName.get(mActivityId.size() - 1) );
				}
			} else {
				PLog.i("NaviStack Info","current : ");
			}


			// Lists every entry from the bottom up using a copy of the id list; any exception for
			// one entry is swallowed and that entry is not counted.
			synchronized (mActivityId) {

				LinkedList<Integer> actList = (LinkedList<Integer>) mActivityId.clone();
				it = actList.iterator();
				while (it.hasNext()) {

					try {
						Integer aId = it.next();


						if (mActivityId.size() > count) {
							act = getCurrentActivityByIndex(count);

							if (act == null	|| act instanceof MainActivity) {

								MainActivity mainAct = (MainActivity) act;
								String actionType = mainAct.actionType;
								actionType = CommonLibUtil.getActionTypeString(Integer.parseInt(actionType));

								ViewFlipper viewStack = mainAct.getSubViewFlipper();

								if (viewStack != null) {

									int tabCount = viewStack.getChildCount() - 1;
									if (tabCount > 1) {
										PLog.i("NaviStack Info","[ " + aId + "] "	+ mScreenName.get(count) + " / TAB | "	+ actionType);
										String tabArr[];

										for (int tab_i = 1; tab_i < viewStack.getChildCount(); tab_i++) {
											MPWebView mpWebView = (MPWebView) viewStack.getChildAt(tab_i);
											String str = mpWebView.getName();
											tabArr = str.split("\\/");
											PLog.i("NaviStack Info","       -> ( " + tab_i + ") "
													+ tabArr[tabArr.length - 1]	+ "\n");
										}
									} else {
										PLog.i("NaviStack Info","[ " + aId + "]->" + mScreenName.get(count)
												+ "  " + actionType);
									}
								}
							} else {
								PLog.i("NaviStack Info","[ " + aId + "]->" + mScreenName.get(count));
							}

							count++;
						}
					} catch (Exception e) {

					}

				}
			}

			PLog.i("NaviStack Info","================================================================================\n");
		}

		// Memory Info
		if (PLog.setLevel < PLog.NONE) {
			try {
				// Utils.MemoryInfo returns a JSON string, and each key of it is logged with its
				// value in kilobytes.
				if (mActivityId.size() > 0) {

					Activity act = getCurrentActivityByIndex(mActivityId.size() - 1);
					if (act == null || act instanceof MainActivity) {
						PLog.i("Memory Info","================================= Memory Info ==================================");
						JSONObject data = new JSONObject(
								Utils.MemoryInfo(act));
						Iterator<?> it = data.keys();
						while (it.hasNext()) {
							String key = (String) it.next();

							PLog.i("Memory Info",key + "\t: "
									+ data.getString(key) + " Kbyte");
						}
						PLog.i("Memory Info","================================================================================");
					}
				}
			} catch (JSONException e) {
				PLog.printTrace(e);
			}
		}

	}

	/**
	 * Entries that are not MainActivity are skipped, and one whose stack fails to serialize is
	 * logged and left out, so the array can be shorter than the stack.
	 */
	public JSONArray getStack2JSONArray() {
		Activity _act = null;
		JSONArray _jsonArray = new JSONArray();

		for (int i = 0; i < mActivityId.size(); i++) {
			_act = mActivities.get(i);

			if (_act instanceof MainActivity) {
				try {
					_jsonArray.put(((MainActivity) _act).getStack2JSON());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return _jsonArray;
	}

	/**
	 * Returns the entry just below the last entry with this id, or null when the id is missing or
	 * sits at index 0. Example: ids [5, 7, 9] with id 9 returns the Activity at index 1.
	 */
	public Activity getPrevActivity(int id) {
		int _index = -1;
		for (int i = 0; i < mActivityId.size(); i++) {

			// The stored Integer is unboxed here, so values are compared numerically.
			if (mActivityId.get(i) == id) {
				_index = i - 1;
			}

		}

		return _index < 0 ? null : mActivities.get(_index);
	}

	public void setPrevPage(ViewFlipper vf) {
		View _view;

		// Scans children from the last to the first and stores the name of the first MPWebView
		// found; with no MPWebView the stored page stays unchanged.
		for (int i = vf.getChildCount() ; i > 0 ; i--) {
			_view = vf.getChildAt(i-1);
			if( _view instanceof MPWebView){
				setPrevPage(((MPWebView)_view).getName());
				break;
			}
		}
	}

	public void setPrevPage(String prevPage) {
		m_strPrevPage = prevPage;
		Logger.print(m_strPrevPage);
	}

	public String getPrevPage() {
		return m_strPrevPage;
	}

	public void removeLoadingDialog(){
		LoadingProgressDialog dialog;

		// Dismisses and clears the loading dialog of every MainActivity on the stack; other
		// entries are left alone.
		synchronized(mActivities){
			for(Activity act : mActivities){
				if( act instanceof MainActivity){
					dialog = ((MainActivity) act).getLoadingProgressDialog();
					if( dialog != null){
						dialog.dismiss();
						((MainActivity) act).setLoadingProgressDialog(null);
					}
				}
			}
		}
	}

}
