/*
 * Turns web-page bridge calls into native Android popups: toasts, a confirm dialog with up to
 * three buttons, normal, single-choice and multi-choice list dialogs, and date pickers. Requests
 * arrive as strings or JSON text. Dialog work is posted to the UI thread of the inherited
 * callerObject, while the String-returning calls answer at once, usually with a PROCESSING status.
 * User choices go back to the page as javascript: URLs loaded into the inherited webView. Static
 * flags, one per dialog kind, are raised on request and lowered by buttons, cancel or failure.
 * Pre-API-11 dialogs are recorded in AlertDialogHistoryManager's list, and the newer dialog
 * builders show fragments tagged dialog.
 */
package m.client.library.addon.popup;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.webkit.WebView;
import android.widget.Toast;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebNavDroidPopup
 * 
 * 브릿지 인터페이스 지령어 래핑
 * 팝업 처리: 단일메세지 / 컨펌 / 리스트
 * 
 */
public class WNInterfacePopup extends AbstractInterface {
	/**
	 * 중복 클릭 방지용 플래그
	 */
	public static boolean confirmPopupDuplicateEventCheck = false;
	/**
	 * 중복 클릭 방지용 플래그
	 */
	public static boolean normalListPopupDuplicateEventCheck = false;
	/**
	 * 중복 클릭 방지용 플래그
	 */
	public static boolean singleChoiceListPopupDuplicateEventCheck = false;
	/**
	 * 중복 클릭 방지용 플래그
	 */
	public static boolean multiChoiceListPopupDuplicateEventCheck = false;

	/**
	 * Shared cancel handler attached to every confirm and list dialog built in this class. It
	 * lowers the confirm flag, dismisses the dialog and drops it from the history list when
	 * present, so a cancelled dialog is not left recorded there.
	 */
	private DialogInterface.OnCancelListener mCancleListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			confirmPopupDuplicateEventCheck = false;
			dialog.dismiss();
			// The contains check makes removal a no-op for a dialog that was never added to the
			// list.
			if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
				AlertDialogHistoryManager.getListDialog().remove(dialog);		
			}			
		}
	};

	
	/**
	 * Constructor
	 * 
	 * @param callerObject
	 * @param webView
	 */
	public WNInterfacePopup(AbstractActivity callerObject, WebView webView) {
		// Keeps the hosting activity and web view in the base class. Every popup here uses
		// callerObject as its context and UI thread, and webView as the target for callback URLs.
		super(callerObject, webView);
	}
	


	/**
	 * 단일메세지(Toast) 지령어
	 * 
	 * @param message
	 * @param showtime
	 */
	public void wnShowInstanceMessage(String message, String showtime) {
		// Zero equals Toast.LENGTH_SHORT, so any showtime other than SHORT or LONG also gives a
		// short toast. For example, " LONG " is trimmed and gives LENGTH_LONG, while "MEDIUM"
		// falls back to short.
		int showTime=0;
		if (showtime.trim().equals("SHORT")) {
			showTime = Toast.LENGTH_SHORT;
		} else if (showtime.trim().equals("LONG")) {
			showTime = Toast.LENGTH_LONG;
		}
		
		// Shown directly on the calling thread, unlike the dialogs below, which go through
		// runOnUiThread.
		Toast.makeText(callerObject, message, showTime).show();
	}
	

	/**
	 * 단일메세지(Toast) 지령어
	 * 
	 * @param jsonString: { "message": "...", "showTime": "SHORT/LONG" }
	 */
	public void wn2PopupInstance(String jsonString) {
		
		try {
			// Both keys are required. A missing message or showTime throws JSONException, which is
			// only printed, so no toast appears and the caller gets no result to tell it so.
			JSONObject jsonData = new JSONObject(jsonString);
			
			String message = jsonData.getString("message");
			String showtime = jsonData.getString("showTime");
			
			// Same mapping as wnShowInstanceMessage: the value is trimmed, and unknown values fall
			// back to the short duration.
			int showTime=0;
			if (showtime.trim().equals("SHORT")) {
				showTime = Toast.LENGTH_SHORT;
			} else if (showtime.trim().equals("LONG")) {
				showTime = Toast.LENGTH_LONG;
			}
			
			Toast.makeText(callerObject, message, showTime).show();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	
	/**
	 * Confrim 처리 지령어
	 * 
	 * @param title
	 * @param message
	 * @param buttons: [{"title": "타이틀문자열1", "cbFuncName": "콜백함수명1"},{"title": "타이틀문자열2", "cbFuncName": "콜백함수명2"},{"title": "타이틀문자열3", "cbFuncName": "콜백함수명3"}]
	 * @param waitUntilDone: Y or N
	 * @return
	 */
	public String wn2PopupConfirm(String jsonString) {
		
		PLog.d("NAVITE_INTERFACE" , "Build.VERSION.SDK_INT:: " + android.os.Build.VERSION.SDK_INT);
		PLog.d("NAVITE_INTERFACE" , "Build.VERSION.RELEASE:: " + android.os.Build.VERSION.RELEASE);
		
		// android.app fragments exist from API level 11, so newer devices get the
		// AlertDialogFragment variant shown through the FragmentManager, and older ones get a
		// plain AlertDialog. Both variants return the same PROCESSING status before the dialog
		// exists.
		if (Build.VERSION.SDK_INT >= 11) {
			return wn2PopupConfirm_api11Over(jsonString);
		} else {
			return wn2PopupConfirm_api10Under(jsonString);
		}
	}
	
	/**
	 * Posts the whole parse-and-show step to the UI thread and returns at once. Malformed JSON or
	 * a missing title, message, buttons or waitUntilDone key is only traced there, and the caller
	 * still gets {"status":"PROCESSING"}. The page learns the outcome later, through the pressed
	 * button's callback.
	 */
	public String wn2PopupConfirm_api10Under(final String jsonString) {
		final JSONObject processingResult = new JSONObject();
		
		callerObject.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsonParam = new JSONObject(jsonString);
					
					String title = jsonParam.getString("title");
					String message = jsonParam.getString("message");
					String buttons = jsonParam.getString("buttons");
					
					boolean cancelable;
					// waitUntilDone "Y" makes the dialog non-cancelable, so the back key cannot
					// close it and only a button ends it. Any other value, such as "N", leaves it
					// cancelable.
					if(jsonParam.getString("waitUntilDone").equals("Y")) {
						cancelable = false;
					} else {
						cancelable = true;
					}
										
					PLog.d("NAVITE_INTERFACE" , "buttons:: " + buttons);
					
					// The buttons value is itself JSON text, parsed a second time here into the
					// array of title and cbFuncName objects.
					JSONArray buttonJsonArr = new JSONArray(buttons);
					final int buttonCnt		= buttonJsonArr.length();
		
					// An empty buttons array shows no dialog and records nothing.
					if(buttonJsonArr != null && buttonCnt > 0) {
						
						final AlertDialog.Builder alert = new AlertDialog.Builder(callerObject);
						// An empty title or the marker __DEFAULT__ leaves the dialog without a
						// title, so the marker is never shown.
						if(!TextUtils.isEmpty(title) && !"__DEFAULT__".equals(title)) {
							alert.setTitle(title);
						}
						if(!TextUtils.isEmpty(message)) {
							alert.setMessage(message);
						}
						JSONObject jsonObj;
						String strBtn = null; 
						//버튼 설정
						switch(buttonCnt) {
							// The cases fall through. Three buttons set negative, neutral and
							// positive, two set neutral and positive, and one sets positive only.
							// Array entry 2 becomes the negative button and reports 2, entry 1
							// becomes neutral and reports 1, and entry 0 becomes positive and
							// reports 0. More than three buttons reaches default, and the dialog
							// then shows with no buttons.
							case 3:
								jsonObj = (JSONObject)buttonJsonArr.get(2);
								strBtn = jsonObj.getString("title");
								// An empty or __DEFAULT__ button title is replaced by the mp_ok
								// string resource, so {"title":""} still gets a labelled button.
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}
								
								// Copied to a final local because jsonObj is reassigned by the
								// next case, and this listener must keep its own button's entry.
								final JSONObject jsonObjBtn0 = jsonObj;				
								alert.setNegativeButton(strBtn, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Every confirm button lowers the confirm flag, dismisses
										// the dialog and unrecords it before it posts the page
										// callback.
										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();
										if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
											AlertDialogHistoryManager.getListDialog().remove(dialog);		
										}
										callerObject.runOnUiThread(new Runnable() {
	
											@Override
			                                public void run() {
			                                    try {
			                                    	// eval returns a non-string argument unchanged, so
			                                    	// with cbFuncName onConfirm the URL
			                                    	// javascript:eval(onConfirm)(2); ends up calling
			                                    	// onConfirm(2). The name is inserted as raw script.
			                                    	// A missing cbFuncName is only traced, and then no
			                                    	// callback runs.
			                                    	webView.loadUrl("javascript:eval(" + jsonObjBtn0.getString("cbFuncName") + ")(2);");
			                                    } catch (Exception e) {
			                                        PLog.printTrace(e);
			                                    }
			                                }
		                                });
									}
								});					
								
							case 2:
								jsonObj = (JSONObject)buttonJsonArr.get(1);
								strBtn = jsonObj.getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}
	
								final JSONObject jsonObjBtn1 = jsonObj;
								alert.setNeutralButton(strBtn, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();
										if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
											AlertDialogHistoryManager.getListDialog().remove(dialog);		
										}
										callerObject.runOnUiThread(new Runnable() {
											
	                                        @Override
	                                        public void run() {
	                                            try {
	                                                // The neutral button, array entry 1, reports index 1
	                                                // to its callback.
	                                                webView.loadUrl("javascript:eval(" + jsonObjBtn1.getString("cbFuncName") + ")(1);");
	                                            } catch (Exception e) {
	                                                PLog.printTrace(e);
	                                            }
	                                        }
                                        });
										
									}
								});
								
							case 1:
								jsonObj = (JSONObject)buttonJsonArr.get(0);
								strBtn = jsonObj.getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}
								
								final JSONObject jsonObjBtn2 = jsonObj;
								alert.setPositiveButton(strBtn, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();
										if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
											AlertDialogHistoryManager.getListDialog().remove(dialog);		
										}
										callerObject.runOnUiThread(new Runnable() {
	
											@Override
			                                public void run() {
			                                    try {
			                                    	// The positive button, array entry 0, reports index
			                                    	// 0.
			                                    	webView.loadUrl("javascript:eval(" + jsonObjBtn2.getString("cbFuncName") + ")(0);");
			                                    } catch (Exception e) {
			                                        PLog.printTrace(e);
			                                    }
			                                }
		                                });
									}
								});							
								// Only case 1 breaks, which is what lets three or two buttons
								// collect every lower case on the way down.
								break;
							default:
								break;
						}
		
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								confirmPopupDuplicateEventCheck = false;
								dialog.dismiss();
								if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
									AlertDialogHistoryManager.getListDialog().remove(dialog);		
								}								
							}
						});	
						
						// Applies the waitUntilDone rule. mCancleListener, set next, is the
						// handler that lowers the flag and unrecords the dialog when it is
						// cancelled.
						alert.setCancelable(cancelable);
						alert.setOnCancelListener(mCancleListener);
						
						hideKeybord();
						
						// show() returns the created AlertDialog. Recording it lets the button
						// handlers and mCancleListener find it and remove it again.
						AlertDialogHistoryManager.getListDialog().add(alert.show());
					}
				} catch (Exception e) {
					// Any failure in the posted work stops here. No dialog appears, and the
					// PROCESSING reply has already been returned.
					PLog.printTrace(e);
				}
			}
		});
		
		// Raised on the calling thread after the post. The button and cancel handlers lower it
		// again.
		confirmPopupDuplicateEventCheck = true;
		
		try {
			processingResult.put("status", "PROCESSING");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Always PROCESSING on this path, whatever later happens on the UI thread.
		return processingResult.toString();
		
	}
	
	
	/**
	 * Same parsing, button layout and callback URLs as wn2PopupConfirm_api10Under, but built with
	 * AlertDialogFragment.Builder and shown through the activity's FragmentManager. The dialog is
	 * therefore not added to the history list.
	 */
	public String wn2PopupConfirm_api11Over(final String jsonString) {
		final JSONObject processingResult = new JSONObject();
		
		callerObject.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsonParam = new JSONObject(jsonString);
					
					String title = jsonParam.getString("title");
					String message = jsonParam.getString("message");
					String buttons = jsonParam.getString("buttons");
					
					boolean cancelable;
					if(jsonParam.getString("waitUntilDone").equals("Y")) {
						cancelable = false;
					} else {
						cancelable = true;
					}
										
					PLog.d("NAVITE_INTERFACE" , "buttons:: " + buttons);
					
					JSONArray buttonJsonArr = new JSONArray(buttons);
					final int buttonCnt		= buttonJsonArr.length();
		
					if(buttonJsonArr != null && buttonCnt > 0) {
						
						final AlertDialogFragment.Builder alert = new AlertDialogFragment.Builder(callerObject);
						if(!TextUtils.isEmpty(title) && !"__DEFAULT__".equals(title)) {
							alert.setTitle(title);
						}
						if(!TextUtils.isEmpty(message)) {
							alert.setMessage(message);
						}
						JSONObject jsonObj;
						String strBtn = null; 
						//버튼 설정
						switch(buttonCnt) {
							case 3:
								jsonObj = (JSONObject)buttonJsonArr.get(2);
								strBtn = jsonObj.getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}
								
								// Final copy so this listener keeps entry 2 after jsonObj is
								// reassigned by the following cases.
								final JSONObject jsonObjBtn0 = jsonObj;				
								alert.setNegativeButton(strBtn, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();
										if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
											AlertDialogHistoryManager.getListDialog().remove(dialog);		
										}
										callerObject.runOnUiThread(new Runnable() {
	
											@Override
			                                public void run() {
			                                    try {
			                                    	webView.loadUrl("javascript:eval(" + jsonObjBtn0.getString("cbFuncName") + ")(2);");
			                                    } catch (Exception e) {
			                                        PLog.printTrace(e);
			                                    }
			                                }
		                                });
									}
								});					
								
							case 2:
								jsonObj = (JSONObject)buttonJsonArr.get(1);
								strBtn = jsonObj.getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}
	
								final JSONObject jsonObjBtn1 = jsonObj;
								alert.setNeutralButton(strBtn, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();
										if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
											AlertDialogHistoryManager.getListDialog().remove(dialog);		
										}
										callerObject.runOnUiThread(new Runnable() {
											
	                                        @Override
	                                        public void run() {
	                                            try {
	                                                // Neutral entry 1 reports 1, matching the pre-11
	                                                // variant, so the page sees the same indexes on
	                                                // every API level.
	                                                webView.loadUrl("javascript:eval(" + jsonObjBtn1.getString("cbFuncName") + ")(1);");
	                                            } catch (Exception e) {
	                                                PLog.printTrace(e);
	                                            }
	                                        }
                                        });
										
									}
								});
								
							case 1:
								jsonObj = (JSONObject)buttonJsonArr.get(0);
								strBtn = jsonObj.getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}
								
								final JSONObject jsonObjBtn2 = jsonObj;
								alert.setPositiveButton(strBtn, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();
										if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
											AlertDialogHistoryManager.getListDialog().remove(dialog);		
										}
										callerObject.runOnUiThread(new Runnable() {
	
											@Override
			                                public void run() {
			                                    try {
			                                    	webView.loadUrl("javascript:eval(" + jsonObjBtn2.getString("cbFuncName") + ")(0);");
			                                    } catch (Exception e) {
			                                        PLog.printTrace(e);
			                                    }
			                                }
		                                });
									}
								});							
								break;
							default:
								break;
						}
		
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								confirmPopupDuplicateEventCheck = false;
								dialog.dismiss();
								if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
									AlertDialogHistoryManager.getListDialog().remove(dialog);		
								}								
							}
						});	
						
						alert.setCancelable(cancelable);
						alert.setOnCancelListener(mCancleListener);
						
						hideKeybord();
						
				        // Removes any fragment already tagged dialog, puts the transaction on the
				        // back stack and commits it. show then adds the new fragment under the
				        // same tag. Every fragment-based popup in this class uses this tag, so a
				        // new confirm or list popup takes the place of an earlier one.
				        FragmentManager fm = callerObject.getFragmentManager();
				        FragmentTransaction ft = fm.beginTransaction();
						Fragment prevDialog = fm.findFragmentByTag("dialog");
						if (prevDialog != null) {
							ft.remove(prevDialog);
						}
						ft.addToBackStack(null);
						ft.commit();
						alert.show(fm, "dialog");
					}
				} catch (Exception e) {
					PLog.printTrace(e);
				}
			}
		});
		
		// Raised after the post, as in the pre-11 variant.
		confirmPopupDuplicateEventCheck = true;
		
		try {
			processingResult.put("status", "PROCESSING");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return processingResult.toString();
		
	}	

	
	
	/**
	 * 리스트 지령어
	 * {
     * 		mode: "NORMAL, SINGLE, MULTI",
     * 		title: "타이틀문자열1",
     * 		list: [{"title": "타이틀문자열1", "value": "값1"},{"title": "타이틀문자열2", "value": "값2"},{"title": "타이틀문자열3", "value": "값3"}],
     * 		cancelable: "Y/N",
     * 		//NORMAL mode 설정값
     * 		callback: "콜백함수",
     * 		//SINGLE, MULTI mode 설정값
     * 		buttons: [{"title": "타이틀문자열1", "cbFuncName": "콜백함수명1"},{"title": "타이틀문자열2", "cbFuncName": "콜백함수명2"},{"title": "타이틀문자열3", "cbFuncName": "콜백함수명3"}]
	 * }
	 * 
	 * @param jsonString
	 * @return
	 */
	public synchronized String wn2PopupList(String jsonString) {
		// Dispatches by mode. NORMAL reads callback, selected and an optional cancelButtonTitle,
		// while SINGLE and MULTI read buttons and selected. mode, title, list and cancelable are
		// required for every mode, so a NORMAL request without selected throws and returns
		// {"status":"FAIL","error":"fail!!"}.
		JSONObject processingResult = new JSONObject();
		
		try {
			JSONObject jsonData = new JSONObject(jsonString);
			
			String mode = jsonData.getString("mode");
			String title = jsonData.getString("title");
			String list = jsonData.getString("list");
			String cancelable = jsonData.getString("cancelable");
			String callback = null;
			String buttons = null;
			String cancelStr = "";
			
			// Set before dispatch, so an unrecognised mode such as "LIST" returns PROCESSING and
			// shows nothing. Errors inside the posted UI work also leave this result unchanged.
			processingResult.put("status", "PROCESSING");
			
			if(mode.equals("NORMAL")) {
				callback = jsonData.getString("callback");
				String selected = jsonData.getString("selected");
				
				// cancelButtonTitle is optional. Left empty, it makes the list fall back to the
				// mp_cancel resource for its cancel label.
				if(jsonData.has("cancelButtonTitle")) {
					cancelStr = jsonData.getString("cancelButtonTitle");
				}
				
				// cancelable reaches the builders as _cancel, but the list dialogs are made
				// non-cancelable whatever it holds.
				wnNormalListPopup(title, list, callback, cancelable, selected, cancelStr);
			} else if(mode.equals("SINGLE")) {
				buttons = jsonData.getString("buttons");
				String selected = jsonData.getString("selected");
				
				wnSingleChoiceListPopup(title, list, buttons, cancelable, selected);
			} else if(mode.equals("MULTI")) {
				buttons = jsonData.getString("buttons");
				String selected = jsonData.getString("selected");
				
				// For MULTI, selected is a JSON array string such as "[0,2]". NORMAL and SINGLE
				// expect one integer string such as "1".
				wnMultiChoiceListPopup(title, list, buttons, cancelable, selected);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			try {
				processingResult.put("status", "FAIL");
				processingResult.put("error", "fail!!");
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return processingResult.toString();
		}

		return processingResult.toString();
	}	
	
	
	
	/**
	 * 일반 리스트만 보여주는 팝업
	 * < listData >
	 * [
	 * 	{ "title": "타이틀문자열1", "value": "값1" },
	 * 	{ "title": "타이틀문자열2", "value": "값2" },
	 * 	{ "title": "타이틀문자열3", "value": "값3" }
	 * ]
	 * 
	 * @param title
	 * @param listInfo
	 * @param callBackFuncName
	 */
	public synchronized void wnNormalListPopup(String title, String listInfo, String callBackFuncName) {
		// Defaults: _cancel "N", the first row pre-checked through selected "0", and an empty
		// cancelStr, so the mp_cancel resource labels the cancel button.
		wnNormalListPopup(title, listInfo, callBackFuncName, "N", "0","");
	}
	
	

	/**
	 * 일반 리스트만 보여주는 팝업 (cancel Flag 값 추가)
	 * 
	 * @param title
	 * @param listInfo
	 * @param callBackFuncName
	 * @param _cancel
	 */
	public synchronized void wnNormalListPopup(String title, final String listInfo, final String callBackFuncName, final String _cancel, final String selected, final String cancelStr) {
		
		// While the static flag is raised, a second request is ignored without feedback. An item
		// tap, the cancel button or a failure in the posted work lowers it again.
		if( normalListPopupDuplicateEventCheck ) {
		} else {
			normalListPopupDuplicateEventCheck = true; // set before the post, so a popup that is not built can clear it
			callerObject.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					JSONArray listJsonArr;
					try {
						// Parsed on the UI thread. A parse error, a non-object entry, a missing
						// title or a non-numeric selected all end in the catch below, which lowers
						// the flag so later requests are not blocked.
						listJsonArr = new JSONArray(listInfo);
	
						final int listCnt		= listJsonArr.length();
						//Abnormal 상황일 경우 무조건 종료 처리
						if(listJsonArr == null || listCnt <= 0) {
							// An empty list shows nothing, so the flag has to be lowered here or
							// it would block every later normal list request.
							normalListPopupDuplicateEventCheck = false;
							return;
						}
						// choice holds the titles in list order, so a tapped index points straight
						// back to the same listJsonArr entry.
						CharSequence[] choice   = new CharSequence[listJsonArr.length()];
	
						for (int i = 0; i < listCnt; i++) {
							choice[i] = ((JSONObject) listJsonArr.get(i)).getString("title");
						}
						// Chooses the plain AlertDialog or the fragment builder by API level, as
						// the confirm popup does. Both helpers throw into the catch below instead
						// of handling errors themselves.
						if (Build.VERSION.SDK_INT >= 11) {
							wnNormalListPopup_api11Over(title, callBackFuncName,
									_cancel, selected, choice, listJsonArr,cancelStr);
						} else {
							wnNormalListPopup_api10Under(title, callBackFuncName,
									_cancel, selected, choice, listJsonArr,cancelStr);
						}
					} catch (Exception e) {
						normalListPopupDuplicateEventCheck = false;
						PLog.printTrace(e);
					}
				}
				
				// Pre-11 builder. A tap on any row closes the popup at once and reports it. The
				// cancel button reports a CANCEL result. Both go through
				// WNCBNormalChoiceListPopup, with callBackFuncName as the second argument.
				private void wnNormalListPopup_api10Under(String title,
						final String callBackFuncName, final String _cancel,
						String selected, CharSequence[] choice,
						final JSONArray listJsonArr, String cancelStr) {
					final AlertDialog.Builder alert = new AlertDialog.Builder(callerObject);
					if(!TextUtils.isEmpty(title) && !"__DEFAULT__".equals(title)) {
						alert.setTitle(title);
					}

					// selected must parse as an int and marks the pre-checked row. For example,
					// "1" checks the second title, and "x" throws NumberFormatException into the
					// catch that lowers the flag.
					alert.setSingleChoiceItems(choice, Integer.parseInt(selected), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							normalListPopupDuplicateEventCheck = false;
							
							// Dismissed explicitly because a single-choice row tap does not close
							// an AlertDialog the way a button press does.
							dialog.dismiss();
							if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
								AlertDialogHistoryManager.getListDialog().remove(dialog);		
							}
							
							try {
								final StringBuffer sb = new StringBuffer();

								String title = ((JSONObject)listJsonArr.get(which)).getString("title");
								String value = ((JSONObject)listJsonArr.get(which)).getString("value");

								// For list [{"title":"A","value":"a"},{"title":"B","value":"b"}],
								// tapping B yields
								// {"status":"SUCCESS","selectedIdx":1,"selectedTitle":"B","selectedVal":"b"}.
								JSONObject jsonObj = new JSONObject();
								jsonObj.put("status", "SUCCESS");
								jsonObj.put("selectedIdx", which);
								jsonObj.put("selectedTitle", title);
								jsonObj.put("selectedVal", value);
								
								sb.append("javascript:WNCBNormalChoiceListPopup(");
								// quote turns the JSON text into a JavaScript string literal, so
								// the page function receives a string it must parse.
								// callBackFuncName is appended unquoted and is evaluated as
								// script, as in javascript:WNCBNormalChoiceListPopup("{...}",
								// onPick).
								sb.append(JSONObject.quote(jsonObj.toString()));
								sb.append(", ");
								sb.append(callBackFuncName);
								sb.append(")");
								// loadUrl belongs on the UI thread. Called from a click handler,
								// runOnUiThread runs the action at once.
								callerObject.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										webView.loadUrl(sb.toString());
									}
								});
								
							} catch (Exception e) {
								PLog.printTrace(e);
							}
						}
					});

					// A non-empty cancelStr overrides the mp_cancel resource label.
					String cancelBtn = CommonLibUtil.getResourceString(callerObject, "mp_cancel");
					if(!TextUtils.isEmpty(cancelStr)){
						cancelBtn = cancelStr;
					}
					alert.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							normalListPopupDuplicateEventCheck = false;
							
							try {
								final StringBuffer sb = new StringBuffer();

								// No dismiss call is needed here, because AlertDialog closes
								// itself after a button click. This only unrecords the dialog.
								if(AlertDialogHistoryManager.getListDialog().contains(arg0)) {
									AlertDialogHistoryManager.getListDialog().remove(arg0);
								}

								// CANCEL results carry the same four keys as SUCCESS, with empty
								// strings, for example
								// {"status":"CANCEL","selectedIdx":"","selectedTitle":"","selectedVal":""}.
								JSONObject jsonObj = new JSONObject();
								jsonObj.put("status", "CANCEL");
								jsonObj.put("selectedIdx", "");
								jsonObj.put("selectedTitle", "");
								jsonObj.put("selectedVal", "");
								
								sb.append("javascript:WNCBNormalChoiceListPopup(");
								sb.append(JSONObject.quote(jsonObj.toString()));
								sb.append(", ");
								sb.append(callBackFuncName);
								sb.append(")");
								callerObject.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										webView.loadUrl(sb.toString());
									}
								});
								
							} catch (Exception e) {
								PLog.printTrace(e);
							}
						}
					});
					if(_cancel.equalsIgnoreCase("N")) {
					}

					// Non-cancelable whatever _cancel holds, so the back key cannot close the list
					// and only a row tap or the cancel button ends it.
					alert.setCancelable(false);
					alert.setOnCancelListener(mCancleListener);

					hideKeybord();
					
					// Recorded so the tap and cancel handlers can remove it from the history list.
					AlertDialogHistoryManager.getListDialog().add(alert.show());
				}

				// Fragment counterpart of the helper above. It sends the same SUCCESS and CANCEL
				// payloads and replaces any earlier popup tagged dialog. Its cancel button lowers
				// the flag and reports CANCEL.
				private void wnNormalListPopup_api11Over(String title,
						final String callBackFuncName, final String _cancel,
						String selected, CharSequence[] choice,
						final JSONArray listJsonArr, String cancelStr) {
					final AlertDialogFragment.Builder alert = new AlertDialogFragment.Builder(callerObject);
					if(!TextUtils.isEmpty(title) && !"__DEFAULT__".equals(title)) {
						alert.setTitle(title);
					}

					// As above, a non-numeric selected throws here before the fragment is shown,
					// and the flag is lowered in the caller's catch.
					alert.setSingleChoiceItems(choice, Integer.parseInt(selected), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							normalListPopupDuplicateEventCheck = false;
							
							dialog.dismiss();
							if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
								AlertDialogHistoryManager.getListDialog().remove(dialog);		
							}
							
							try {
								final StringBuffer sb = new StringBuffer();

								String title = ((JSONObject)listJsonArr.get(which)).getString("title");
								String value = ((JSONObject)listJsonArr.get(which)).getString("value");

								JSONObject jsonObj = new JSONObject();
								jsonObj.put("status", "SUCCESS");
								jsonObj.put("selectedIdx", which);
								jsonObj.put("selectedTitle", title);
								jsonObj.put("selectedVal", value);
								
								sb.append("javascript:WNCBNormalChoiceListPopup(");
								sb.append(JSONObject.quote(jsonObj.toString()));
								sb.append(", ");
								sb.append(callBackFuncName);
								sb.append(")");
								callerObject.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										webView.loadUrl(sb.toString());
									}
								});
								
							} catch (Exception e) {
								PLog.printTrace(e);
							}
						}
					});

					String cancelBtn = CommonLibUtil.getResourceString(callerObject, "mp_cancel");
					if(!TextUtils.isEmpty(cancelStr)){
						cancelBtn = cancelStr;
					}
					alert.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							normalListPopupDuplicateEventCheck = false;
							
							try {
								final StringBuffer sb = new StringBuffer();

								JSONObject jsonObj = new JSONObject();
								jsonObj.put("status", "CANCEL");
								jsonObj.put("selectedIdx", "");
								jsonObj.put("selectedTitle", "");
								jsonObj.put("selectedVal", "");
								
								sb.append("javascript:WNCBNormalChoiceListPopup(");
								sb.append(JSONObject.quote(jsonObj.toString()));
								sb.append(", ");
								sb.append(callBackFuncName);
								sb.append(")");
								callerObject.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										webView.loadUrl(sb.toString());
									}
								});
								
							} catch (Exception e) {
								PLog.printTrace(e);
							}
						}
					});
					if(_cancel.equalsIgnoreCase("N")) {
					}

					// Also non-cancelable, so mCancleListener would only run if the dialog were
					// cancelled in code.
					alert.setCancelable(false);
					alert.setOnCancelListener(mCancleListener);

					hideKeybord();

			        FragmentManager fm = callerObject.getFragmentManager();
			        FragmentTransaction ft = fm.beginTransaction();
					Fragment prevDialog = fm.findFragmentByTag("dialog");
					if (prevDialog != null) {
						ft.remove(prevDialog);
					}
					ft.addToBackStack(null);
					ft.commit();
					alert.show(fm, "dialog");
				}
			});
			
		}
	}
	
	
	/**
	 * 단일 선택가능한 리스트와 버튼정보 설정가능한 팝업
	 * < listData >
	 * [
	 * 	{ "title": "타이틀문자열", "value": "값" },
	 * 	{ "title": "타이틀문자열", "value": "값" },
	 * 	{ "title": "타이틀문자열", "value": "값" }
	 * ]
	 * < buttonInfo >
	 * [ 왼쪽부터 1,2,3
	 * 	{ "title": "TitleText1", "cbFuncName": "AIMKECallback('__nextPage__', '0');" },
	 * 	{ "title": "TitleText2", "cbFuncName": "AIMKECallback('__nextPage__', '0');" },
	 * 	{ "title": "TitleText3", "cbFuncName": "AIMKECallback('__nextPage__', '0');" },
	 * ]
	 * 
	 * @param title
	 * @param listInfo
	 * @param buttonInfo
	 */
	public synchronized void wnSingleChoiceListPopup(String title, String listInfo, String buttonInfo, String selected) {
		// Forwards with _cancel "N". selected is the string index of the pre-checked row.
		wnSingleChoiceListPopup(title, listInfo, buttonInfo, "N", selected);
	}
	
	
	
	/**
	 * 단일 선택가능한 리스트와 버튼정보 설정가능한 팝업 (cancel Flag 값 추가)
	 * 
	 * @param title
	 * @param listInfo
	 * @param buttonInfo
	 * @param _cancel
	 */
	public synchronized void wnSingleChoiceListPopup(final String title, final String listInfo, final String buttonInfo, final String _cancel, final String selected) {
		Log.d("NAVITE_INTERFACE", "title: " + title);
		Log.d("NAVITE_INTERFACE", "listInfo: " + listInfo);
		Log.d("NAVITE_INTERFACE", "buttonInfo: " + buttonInfo);
		Log.d("NAVITE_INTERFACE", "_cancel: " + _cancel);
		Log.d("NAVITE_INTERFACE", "selected: " + selected);

		
		// A repeated request while a single-choice popup is pending shows a short toast instead of
		// a second popup.
		if( singleChoiceListPopupDuplicateEventCheck ) {
			Toast.makeText(callerObject, "중복 발생!!", Toast.LENGTH_SHORT).show();
		} else {
			singleChoiceListPopupDuplicateEventCheck = true; // set before the post, so a popup that is not built can clear it
			callerObject.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					JSONArray listJsonArr;
					try {
						// Same parse-and-guard sequence as the normal list. Any failure and the
						// empty-list case lower the flag in the posted work.
						listJsonArr = new JSONArray(listInfo);
						
						final int listCnt		= listJsonArr.length();
						//Abnormal 상황일 경우 무조건 종료 처리
						if(listJsonArr == null || listCnt <= 0) {
							singleChoiceListPopupDuplicateEventCheck = false;
							return;
						}
						
						// Only titles go into the dialog. The values stay in listJsonArr and are
						// looked up by position when a button is pressed.
						CharSequence[] choice    = new CharSequence[listJsonArr.length()];
						
						for (int i = 0; i < listCnt; i++) {
							choice[i] = ((JSONObject) listJsonArr.get(i)).getString("title");
						}
						
						if(Build.VERSION.SDK_INT >= 11) {
							wnSingleChoiceListPopup_api11Over(title, buttonInfo,
									_cancel, selected, choice, listJsonArr);
						} else {
							wnSingleChoiceListPopup_api10Under(title, buttonInfo,
									_cancel, selected, choice, listJsonArr);
						}
					} catch (Exception e) {
						singleChoiceListPopupDuplicateEventCheck = false;
						PLog.printTrace(e);
					}
				}
				
				// Pre-11 builder. A row tap only moves the radio check, and the chosen row is read
				// from the ListView when a button is pressed. Button titles are used exactly as
				// given here, without the mp_ok fallback the fragment variant applies.
				private void wnSingleChoiceListPopup_api10Under(String title,
						final String buttonInfo, final String _cancel,
						String selected, CharSequence[] choice,
						final JSONArray listJsonArr) throws JSONException {
					final AlertDialog.Builder alert = new AlertDialog.Builder(callerObject);
					if(!TextUtils.isEmpty(title) && !"__DEFAULT__".equals(title)) {
						alert.setTitle(title);
					}
					
					// The empty listener still turns the rows into radio choices that do not close
					// the dialog.
					alert.setSingleChoiceItems(choice, Integer.parseInt(selected), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					
					// The buttons are parsed inside the helper, so malformed buttonInfo throws
					// JSONException up to run's catch, which lowers the flag.
					final JSONArray buttonJsonArr	= new JSONArray(buttonInfo);
					final int buttonCnt				= buttonJsonArr.length();
					
					if(buttonJsonArr != null && buttonCnt > 0) {
						//버튼 설정
						switch(buttonCnt) {
							// Falls through as in the confirm popup: entry 2 is negative, 1
							// neutral and 0 positive. Each passes its own button index to
							// popupSingleChoiceButtonProcess.
							case 3:
								alert.setNegativeButton(
					                ((JSONObject)buttonJsonArr.get(2)).getString("title"),
					                new DialogInterface.OnClickListener() {
					                    @Override
									    public void onClick(DialogInterface dialog, int which) {
					                    	singleChoiceListPopupDuplicateEventCheck = false;
											
					                        dialog.dismiss();
					                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
					                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
					                        }
					                        
					                        // getCheckedItemPosition returns -1 when no row is
					                        // checked, and popupSingleChoiceButtonProcess then
					                        // returns without any callback.
					                        int selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
					                        popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 2);
					                    }
					                }
					            );
								
							case 2:
								alert.setNeutralButton(
						                ((JSONObject)buttonJsonArr.get(1)).getString("title"),
						                new DialogInterface.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
						                    	singleChoiceListPopupDuplicateEventCheck = false;
												
						                        dialog.dismiss();
						                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
						                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
						                        }
						                        
						                        int selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						                        popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 1);
						                    }
						                }
						            );								
								
							case 1:
								alert.setPositiveButton(
						                ((JSONObject)buttonJsonArr.get(0)).getString("title"),
						                new DialogInterface.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
						                    	singleChoiceListPopupDuplicateEventCheck = false;
												
						                        dialog.dismiss();
						                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
						                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
						                        }
						                        
						                        int selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						                        popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 0);
						                    }
						                }
						            );								
								break;
							default:
								break;
						}
					}
						
					if(_cancel.equalsIgnoreCase("N")) {
					}
					
					// Non-cancelable whatever _cancel holds. Only the configured buttons can close
					// this popup.
					alert.setCancelable(false);
					alert.setOnCancelListener(mCancleListener);
		            
					hideKeybord();
					
					// Recorded so each button handler can unrecord it after dismissing.
					AlertDialogHistoryManager.getListDialog().add(alert.show());
				}

				// Fragment variant with the same radio rows and button results. Its listeners cast
				// the dialog to AlertDialog to read the checked row, and empty or __DEFAULT__
				// button titles become the mp_ok resource.
				private void wnSingleChoiceListPopup_api11Over(String title,
						final String buttonInfo, final String _cancel,
						String selected, CharSequence[] choice,
						final JSONArray listJsonArr) throws JSONException {
					final AlertDialogFragment.Builder alert = new AlertDialogFragment.Builder(callerObject);
					if(!TextUtils.isEmpty(title) && !"__DEFAULT__".equals(title)) {
						alert.setTitle(title);
					}
					
					// parseInt runs here and again below. A non-numeric selected throws before any
					// dialog is built and reaches the catch that lowers the flag.
					System.out.println("Integer.parseInt(selected): " + Integer.parseInt(selected));
					
					alert.setSingleChoiceItems(choice, Integer.parseInt(selected), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					
					final JSONArray buttonJsonArr	= new JSONArray(buttonInfo);
					final int buttonCnt				= buttonJsonArr.length();
					
					if(buttonJsonArr != null && buttonCnt > 0) {
						//버튼 설정
						String strBtn = null; 
						switch(buttonCnt) {
							case 3:
								// An empty or __DEFAULT__ title falls back to the mp_ok resource,
								// as in the confirm popup.
								strBtn = ((JSONObject)buttonJsonArr.get(2)).getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}					
								
								alert.setNegativeButton(
					                strBtn,
					                new DialogInterface.OnClickListener() {
					                    @Override
									    public void onClick(DialogInterface dialog, int which) {
					                    	singleChoiceListPopupDuplicateEventCheck = false;
											
					                        dialog.dismiss();
					                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
					                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
					                        }
					                        
					                        int selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
					                        popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 2);
					                    }
					                }
					            );
								
							case 2:
								strBtn = ((JSONObject)buttonJsonArr.get(1)).getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}					
								
								alert.setNeutralButton(
						                strBtn,
						                new DialogInterface.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
						                    	singleChoiceListPopupDuplicateEventCheck = false;
												
						                        dialog.dismiss();
						                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
						                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
						                        }
						                        
						                        int selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						                        popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 1);
						                    }
						                }
						            );								
								
							case 1:
								strBtn = ((JSONObject)buttonJsonArr.get(0)).getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}					
								
								alert.setPositiveButton(
						                strBtn,
						                new DialogInterface.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
						                    	singleChoiceListPopupDuplicateEventCheck = false;
												
						                        dialog.dismiss();
						                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
						                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
						                        }
						                        
						                        int selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						                        popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 0);
						                    }
						                }
						            );								
								break;
							default:
								break;
						}
					}
						
					if(_cancel.equalsIgnoreCase("N")) {
					}
					
					alert.setCancelable(false);
					alert.setOnCancelListener(mCancleListener);
		            
					hideKeybord();
					
			        // Replaces any earlier fragment tagged dialog before showing this one, as the
			        // confirm popup does.
			        FragmentManager fm = callerObject.getFragmentManager();
			        FragmentTransaction ft = fm.beginTransaction();
					Fragment prevDialog = fm.findFragmentByTag("dialog");
					if (prevDialog != null) {
						ft.remove(prevDialog);
					}
					ft.addToBackStack(null);
					ft.commit();
					alert.show(fm, "dialog");
				}
			});
			
		}
	}
	
	
	/**
	 * 단일 리스트 선택 팝업을 위한 리스트 처리 및 WNCBSingleChoicePopup() 콜백지령어 수행
	 * 
	 * @param listJsonArr
	 * @param buttonJsonArr
	 * @param selectedListPos
	 * @param selectedBtnPos
	 */
	private void popupSingleChoiceButtonProcess(JSONArray listJsonArr, JSONArray buttonJsonArr, int selectedListPos, int selectedBtnPos) {
		// Returns silently when no row is checked (-1) or an argument is out of range. The dialog
		// is already closed and the flag already lowered, but the page gets no callback.
		if(listJsonArr == null || selectedListPos < 0 || selectedBtnPos < 0) {
			return;
		}
		
		try {
			final StringBuffer sb = new StringBuffer();

			String title = ((JSONObject)listJsonArr.get(selectedListPos)).getString("title");
			String value = ((JSONObject)listJsonArr.get(selectedListPos)).getString("value");

			
			JSONObject btnJsonObj = (JSONObject)buttonJsonArr.get(selectedBtnPos);
			// Unlike the normal list result, there is no status key. Row 0
			// {"title":"A","value":"a"} gives
			// {"selectedIdx":0,"selectedTitle":"A","selectedVal":"a"}.
			JSONObject jsonObj    = new JSONObject();
			jsonObj.put("selectedIdx", selectedListPos);
			jsonObj.put("selectedTitle", title);
			jsonObj.put("selectedVal", value);

			sb.append("javascript:WNCBSingleChoicePopup(");
			sb.append(JSONObject.quote(jsonObj.toString()));
			sb.append(", ");
			// The pressed button's cbFuncName is appended unquoted as the second argument, so it
			// is evaluated as script in the page rather than passed as text.
			sb.append(btnJsonObj.getString("cbFuncName"));
			sb.append(")");

			// Called from a click handler on the UI thread, so runOnUiThread runs the load at
			// once.
			callerObject.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl(sb.toString());
				}
			});
			
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	
	

	/**
	 * 멀티 선택가능한 리스트와 버튼정보 설정가능한 팝업
	 * < listData >
	 * [
	 * 	{ "title": "타이틀문자열", "value": "값" },
	 * 	{ "title": "타이틀문자열", "value": "값" },
	 * 	{ "title": "타이틀문자열", "value": "값" }
	 * ]
	 * < buttonInfo >
	 * [ 왼쪽부터 1,2,3
	 * 	{ "title": "TitleText1", "cbFuncName": "AIMKECallback('__nextPage__', '0');" },
	 * 	{ "title": "TitleText2", "cbFuncName": "AIMKECallback('__nextPage__', '0');" },
	 * 	{ "title": "TitleText3", "cbFuncName": "AIMKECallback('__nextPage__', '0');" },
	 * ]
	 * < selected >
	 * 초기 선택값 1차원 배열 ""
	 * 
	 * @param title
	 * @param listInfo
	 * @param buttonInfo
	 */
	public synchronized void wnMultiChoiceListPopup(String title, String listInfo, String buttonInfo, String selected) {
		// Forwards with _cancel "N". selected is a JSON array string of row indexes such as
		// "[0,2]".
		wnMultiChoiceListPopup(title, listInfo, buttonInfo, "N", selected);
	}
	
	
	/**
	 * 멀티 선택가능한 리스트와 버튼정보 설정가능한 팝업 (cancel Flag 값 추가)
	 * 
	 * @param title
	 * @param listInfo
	 * @param buttonInfo
	 * @param _cancel
	 */
	public synchronized void wnMultiChoiceListPopup(final String title, final String listInfo, final String buttonInfo, final String _cancel, final String selected) {

		
		// A repeated request while a multi-choice popup is pending is ignored without feedback.
		if( multiChoiceListPopupDuplicateEventCheck) {
		} else {
			multiChoiceListPopupDuplicateEventCheck = true; // set before the post, so a popup that is not built can clear it
			callerObject.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					JSONArray listJsonArr;
					JSONArray willSelectJsonArr;
					try {
						listJsonArr = new JSONArray(listInfo);
						// selected must be a JSON array string. Both "" and "1" fail to parse, and
						// the catch below lowers the flag.
						willSelectJsonArr = new JSONArray(selected);
						
						final int listCnt		= listJsonArr.length();
						//Abnormal 상황일 경우 무조건 종료 처리
						if(listJsonArr == null || listCnt <= 0) {
							multiChoiceListPopupDuplicateEventCheck = false;
							return;
						}
						
						CharSequence[] choice    = new CharSequence[listJsonArr.length()];
						for (int i = 0; i < listCnt; i++) {
							choice[i] = listJsonArr.getJSONObject(i).getString("title");
						}
						
						// Only integer entries inside the list range are checked. With three rows,
						// selected [0,2,5,"1"] checks rows 0 and 2, skipping 5 as out of range and
						// "1" because it parses as a String, not an Integer.
						boolean[] checked = new boolean[listJsonArr.length()];
						for (int i = 0; i < willSelectJsonArr.length(); i++) {
							if (willSelectJsonArr.get(i) instanceof Integer) {
								int index = willSelectJsonArr.getInt(i);
								if (index >= 0 && index < listJsonArr.length()) {
									checked[index] = true;
								}
							}
						}
						
						if (Build.VERSION.SDK_INT >= 11) {
							wnMultiChoiceListPopup_api11Over(title, buttonInfo,
									_cancel, choice, checked, listJsonArr);
						} else {
							wnMultiChoiceListPopup_api10Under(title, buttonInfo,
									_cancel, choice, checked, listJsonArr);
						}						
					} catch (Exception e) {
						multiChoiceListPopupDuplicateEventCheck = false;
						PLog.printTrace(e);
					}
				}
				
				// Plain multi-choice dialog. Toggling rows only updates the ListView checks, which
				// the buttons read with getCheckedItemPositions. Only an empty title is skipped
				// here, so __DEFAULT__ is shown as given.
				private void wnMultiChoiceListPopup_api10Under(String title,
						final String buttonInfo, final String _cancel,
						CharSequence[] choice, boolean[] checked,
						final JSONArray listJsonArr) throws JSONException {
					final AlertDialog.Builder alert = new AlertDialog.Builder(callerObject);
					if(!TextUtils.isEmpty(title)) {
						alert.setTitle(title);
					}
					
					
					// checked sets the initial ticks. The empty listener leaves toggling to the
					// list itself.
					alert.setMultiChoiceItems(choice, checked, new DialogInterface.OnMultiChoiceClickListener() {
					    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					    }
					});

					final JSONArray buttonJsonArr	= new JSONArray(buttonInfo);
					final int buttonCnt				= buttonJsonArr.length();

					if(buttonJsonArr != null && buttonCnt > 0) {
						//버튼 설정
						String strBtn = null; 
						switch(buttonCnt) {
							// Same fallthrough and index mapping as the other popups: entry 2 is
							// negative, 1 neutral and 0 positive.
							case 3:
								strBtn = ((JSONObject)buttonJsonArr.get(2)).getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}					
								
								alert.setNegativeButton(
					                strBtn,
					                new DialogInterface.OnClickListener() {
					                    @Override
									    public void onClick(DialogInterface dialog, int which) {
					                    	multiChoiceListPopupDuplicateEventCheck = false;
											
					                        dialog.dismiss();
					                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
					                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
					                        }
					                        
					                        // The sparse array holds an entry for each toggled
					                        // position, and popupMultiChoiceButtonProcess reads it
					                        // with false as the default.
					                        SparseBooleanArray selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
					                        popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 2);
					                    }
					                }
					            );
								
							case 2:
								strBtn = ((JSONObject)buttonJsonArr.get(1)).getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}					
								
								alert.setNeutralButton(
						                strBtn,
						                new DialogInterface.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
						                    	multiChoiceListPopupDuplicateEventCheck = false;
												
						                        dialog.dismiss();
						                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
						                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
						                        }
						                                             
						                        SparseBooleanArray selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
						                        popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 1);
						                    }
						                }
						            );								
								
							case 1:
								strBtn = ((JSONObject)buttonJsonArr.get(0)).getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}					
								
								alert.setPositiveButton(
						                strBtn,
						                new DialogInterface.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
						                    	multiChoiceListPopupDuplicateEventCheck = false;
												
						                        dialog.dismiss();
						                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
						                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
						                        }
						                        
						                        SparseBooleanArray selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
						                        popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 0);
						                    }
						                }
						            );								
								break;
							default:
								break;
						}
					}
						
					if(_cancel.equalsIgnoreCase("N")) {
					}
					
					alert.setCancelable(false);
					alert.setOnCancelListener(mCancleListener);
		            
					hideKeybord();
					
					// Recorded so the button handlers can unrecord it after dismissing.
					AlertDialogHistoryManager.getListDialog().add(alert.show());
				}

				// Fragment counterpart of the multi-choice builder above. It has the same titles,
				// ticks and button mapping, and it replaces any earlier popup tagged dialog.
				private void wnMultiChoiceListPopup_api11Over(String title,
						final String buttonInfo, final String _cancel,
						CharSequence[] choice, boolean[] checked,
						final JSONArray listJsonArr) throws JSONException {
					final AlertDialogFragment.Builder alert = new AlertDialogFragment.Builder(callerObject);
					if(!TextUtils.isEmpty(title)) {
						alert.setTitle(title);
					}
					
					
					alert.setMultiChoiceItems(choice, checked, new DialogInterface.OnMultiChoiceClickListener() {
					    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					    }
					});

					final JSONArray buttonJsonArr	= new JSONArray(buttonInfo);
					final int buttonCnt				= buttonJsonArr.length();

					if(buttonJsonArr != null && buttonCnt > 0) {
						//버튼 설정
						String strBtn = null; 
						switch(buttonCnt) {
							case 3:
								strBtn = ((JSONObject)buttonJsonArr.get(2)).getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}					
								
								alert.setNegativeButton(
					                strBtn,
					                new DialogInterface.OnClickListener() {
					                    @Override
									    public void onClick(DialogInterface dialog, int which) {
					                    	multiChoiceListPopupDuplicateEventCheck = false;
											
					                        dialog.dismiss();
					                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
					                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
					                        }
					                        
					                        // The same checked-positions read as the pre-11
					                        // variant, after casting the fragment's dialog to
					                        // AlertDialog.
					                        SparseBooleanArray selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
					                        popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 2);
					                    }
					                }
					            );
								
							case 2:
								strBtn = ((JSONObject)buttonJsonArr.get(1)).getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}					
								
								alert.setNeutralButton(
						                strBtn,
						                new DialogInterface.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
						                    	multiChoiceListPopupDuplicateEventCheck = false;
												
						                        dialog.dismiss();
						                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
						                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
						                        }
						                                             
						                        SparseBooleanArray selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
						                        popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 1);
						                    }
						                }
						            );								
								
							case 1:
								strBtn = ((JSONObject)buttonJsonArr.get(0)).getString("title");
								if(TextUtils.isEmpty(strBtn) || "__DEFAULT__".equals(strBtn)) {
									strBtn = CommonLibUtil.getResourceString(callerObject, "mp_ok");
								}					
								
								alert.setPositiveButton(
						                strBtn,
						                new DialogInterface.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
						                    	multiChoiceListPopupDuplicateEventCheck = false;
												
						                        dialog.dismiss();
						                        if(AlertDialogHistoryManager.getListDialog().contains(dialog)) {
						                        	AlertDialogHistoryManager.getListDialog().remove(dialog);		
						                        }
						                        
						                        SparseBooleanArray selectedListPos = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
						                        popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, selectedListPos, 0);
						                    }
						                }
						            );								
								break;
							default:
								break;
						}
					}
						
					if(_cancel.equalsIgnoreCase("N")) {
					}
					
					alert.setCancelable(false);
					alert.setOnCancelListener(mCancleListener);
		            
					hideKeybord();

			        FragmentManager fm = callerObject.getFragmentManager();
			        FragmentTransaction ft = fm.beginTransaction();
					Fragment prevDialog = fm.findFragmentByTag("dialog");
					if (prevDialog != null) {
						ft.remove(prevDialog);
					}
					ft.addToBackStack(null);
					ft.commit();
					alert.show(fm, "dialog");
				}
			});
			
		}
	}
	
	
	/**
	 * 멀티 리스트 선택 팝업을 위한 리스트 처리 및 WNCBMultiChoicePopup() 콜백지령어 수행
	 * 
	 * @param listJsonArr
	 * @param buttonJsonArr
	 * @param selectedListPos
	 * @param selectedBtnPos
	 */
	private void popupMultiChoiceButtonProcess(JSONArray listJsonArr, JSONArray buttonJsonArr, SparseBooleanArray selectedListPos, int selectedBtnPos) {
		// Unlike the single-choice path, this always posts a callback, even with nothing checked,
		// and then sends an empty selectedListInfo array.
		try {
			final StringBuffer sb = new StringBuffer();		
			
			JSONObject jsonObj = new JSONObject();
			JSONArray arr = new JSONArray();
			
			int size = listJsonArr.length();
			for(int index=0; index<size; index++){
				// Walks every row in order and keeps the checked ones. With rows A and B and only
				// B checked, the result is
				// {"selectedListInfo":[{"title":"B","value":"b","index":1}]}.
				if(selectedListPos.get(index)){
					String title = listJsonArr.getJSONObject(index).getString("title");
					String value = listJsonArr.getJSONObject(index).getString("value");
					
					JSONObject item = new JSONObject();
					item.put("title", title);
					item.put("value", value);
					item.put("index", index);
					
					arr.put(item);
				}
			} 

			jsonObj.put("selectedListInfo", arr);
			
			// buttonJsonArr.get throws for an index the array lacks. That error is traced below,
			// and the page gets no callback.
			JSONObject btnJsonObj = (JSONObject)buttonJsonArr.get(selectedBtnPos);
			sb.append("javascript:WNCBMultiChoicePopup(");
			sb.append(JSONObject.quote(jsonObj.toString()));
			sb.append(", ");
			sb.append(btnJsonObj.getString("cbFuncName"));
			sb.append(")");						
			
			callerObject.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl(sb.toString());
				}
			});
			
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	
	/**
	 * DatePicker 호출 (wn2PopupRequestDatePicker 로 위임)
	 * 
	 * @param jsonString
	 */
	public String wn2PopupDate(String jsonString) {
		// Delegates unchanged, so both names take the same JSON and return the same status.
		return wn2PopupRequestDatePicker(jsonString);
	}	
	
	/**
	 * DatePicker
	 * 
	 * @param jsonString
	 */
	public String wn2PopupRequestDatePicker(String jsonString) {
		
		JSONObject processingResult = new JSONObject();
		
		try {
			// callback, dateType, initDate, minDate, maxDate and interval are all required and
			// read before the post. lang is optional and defaults to an empty string.
			JSONObject jsonData = new JSONObject(jsonString);
			
			final String callback = jsonData.getString("callback");
			final String dateType = jsonData.getString("dateType");
			final String initDate = jsonData.getString("initDate");
			final String minDate = jsonData.getString("minDate");
			final String maxDate = jsonData.getString("maxDate");
			final String interval = jsonData.getString("interval");
			
			String lang = "";
			if(jsonData.has("lang")) {
				lang = jsonData.getString("lang");
			}
			final String langSet = lang;
			
			processingResult.put("status", "PROCESSING");
			
			// interval is parsed before posting, so a non-numeric value such as "5m" turns the
			// whole call into {"status":"FAIL","error":"failed."} and no picker is shown.
			final int nInterval = Integer.parseInt(interval);		
			callerObject.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Maps the trimmed dateType to the numeric code that DatePickerUtils takes.
					// Any unlisted value keeps 0. For example, "YMD" gives 3, while "ymd" gives 0
					// because the match is case-sensitive.
					int _type	= 0;
					if(dateType != null) {
						if(dateType.trim().equals("HM12")) {
							_type	= 1;
						}else if(dateType.trim().equals("HM24")) {
							_type	= 2;
						} else if(dateType.trim().equals("YMD")) {
							_type	= 3;
						} else if(dateType.trim().equals("DMY")) {
							_type	= 9;
						} else if(dateType.trim().equals("YM")) {
							_type	= 4;
						} else if(dateType.trim().equals("MMYYYY")) {
							_type	= 5;
						} else if(dateType.trim().equals("YYYY")) {
							_type	= 6;
						} else if(dateType.trim().equals("MM")) {
							_type	= 7;
						} else if(dateType.trim().equals("DD")) {
							_type	= 8;
						}
					}
		             
					hideKeybord();
					
					// On API 11 and above, DatePickerUtils.showPicker handles the display. Below
					// that, the dialog returned by showPickerOld is recorded in the history list
					// like the other pre-11 popups.
					if(Build.VERSION.SDK_INT >= 11) {
						DatePickerUtils.showPicker(callerObject, callback, _type, initDate, minDate, maxDate, webView, false, 0, nInterval, langSet);
					} else {
						AlertDialog dialog;
						dialog = DatePickerUtils.showPickerOld(callerObject, callback, _type, initDate, minDate, maxDate, webView, false, 0, nInterval, langSet);
						AlertDialogHistoryManager.getListDialog().add(dialog);
					}
				}
			});
		}
		catch (Exception e) {
			// Reached for a missing key or a non-numeric interval. In both cases nothing has been
			// posted to the UI thread.
			e.printStackTrace();
			
			try {
				processingResult.put("status", "FAIL");
				processingResult.put("error", "failed.");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			return processingResult.toString();
		}
		
		return processingResult.toString();
	}	
	
	
	/**
	 * DatePicker 호출 (Extension)
	 * 
	 * @param jsonObject
	 */
	public void wnRequestDatePickerEx(String jsonObject) {
		
		// Starts from empty strings, so parsing can fail partway: keys read before the missing one
		// keep their values, the rest stay empty, and the picker is still shown.
		String sub_callBackFuncName = "";
		String sub_type = "";
		String sub_initDate = "";
		String sub_lowDate = "";
		String sub_maxDate = "";
		String sub_focusType = "";
		String lang = "";
		
		try {
			JSONObject inpiutData = new JSONObject(jsonObject);
			
			sub_callBackFuncName = inpiutData.getString("callBackFuncName");
			sub_type = inpiutData.getString("type");
			sub_initDate = inpiutData.getString("initDate");
			// The keys here differ from wn2PopupRequestDatePicker: callBackFuncName, type,
			// lowdate, maxdate and focusType.
			sub_lowDate = inpiutData.getString("lowdate");
			sub_maxDate = inpiutData.getString("maxdate");
			sub_focusType = inpiutData.getString("focusType");
			
			if(inpiutData.has("lang")) {
				lang = inpiutData.getString("lang");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Final copies so the posted Runnable can capture them.
		final String callBackFuncName	= sub_callBackFuncName;
		final String type = sub_type;
		final String initDate = sub_initDate;
		final String lowDate = sub_lowDate;
		final String maxDate = sub_maxDate;
		final String focusType	= sub_focusType;
		final String langSet = lang;
		
		callerObject.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Same case-sensitive type mapping as wn2PopupRequestDatePicker. An empty type
				// from a failed parse gives 0.
				int _type	= 0;
				if(type != null) {
					if(type.trim().equals("HM12")) {
						_type	= 1;
					}else if(type.trim().equals("HM24")) {
						_type	= 2;
					} else if(type.trim().equals("YMD")) {
						_type	= 3;
					} else if(type.trim().equals("DMY")) {
						_type	= 9;
					} else if(type.trim().equals("YM")) {
						_type	= 4;
					} else if(type.trim().equals("MMYYYY")) {
						_type	= 5;
					} else if(type.trim().equals("YYYY")) {
						_type	= 6;
					} else if(type.trim().equals("MM")) {
						_type	= 7;
					} else if(type.trim().equals("DD")) {
						_type	= 8;
					}
				}
				
				// focusType "FOCUS" gives 1, "PRESS" gives 2, and anything else, including an
				// empty string from a failed parse, gives 0.
				int _focusType = 0;
				if(focusType != null) {
					if(focusType.trim().equals("FOCUS")) {
						_focusType	= 1;
					} else if(focusType.trim().equals("PRESS")) {
						_focusType	= 2;
					}
				}
				hideKeybord();
				// Uses showPicker on every API level and records nothing in the history list. It
				// passes true, the focus code and an interval of 0, where
				// wn2PopupRequestDatePicker passes false, 0 and the parsed interval.
				DatePickerUtils.showPicker(callerObject, callBackFuncName, _type, initDate, lowDate, maxDate, webView, true, _focusType, 0, langSet);
			}
		});
	}	
	
	
}
