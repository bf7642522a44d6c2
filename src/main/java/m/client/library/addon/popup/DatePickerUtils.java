/*
 * Builds and shows year, month, day, full-date and time pickers for a WebView page, then reports
 * the user's choice back by loading a javascript: URL that calls WNResponseDatePicker with the
 * callback name and a quoted JSON string. Two entry points pick the builder by type: one adds a
 * DialogFragment through the activity's FragmentManager, the other shows an AlertDialog directly.
 * Each builder turns fixed-length digit strings into the initial value and bounds, wires a
 * listener that formats the result, and then sets the shared static flag duplicateEventCheck.
 * While that flag is true every builder returns null, so only one picker is live at a time; the
 * set, cancel and dismiss handlers clear it again.
 */
package m.client.library.addon.popup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TimePicker;

import java.util.Calendar;

import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 날짜선택과 시간선택에서 hc에 의해 Duplicate event가 나오는 경우가 있어서, 호출되면 바로 클래스 변수값을 변경하
 * 고 Picker가 닫혀야지 그 값이 다시 false로 바뀌는 방식으로 처리함. 현재는 initialize는 Picker가 닫힐 때만 해주게
 * 되어있기때문에, Picker가 닫히기 전에는 무조건 Duplicate으로 인식하게됨.
 */
public class DatePickerUtils {

    /**
     * Shared by all four builders. It is set to true as the last step of a successful build and
     * reset to false by datePickerDuplicateInit. The time-picker dismiss handlers also read it to
     * tell whether a value was already reported.
     */
    static boolean duplicateEventCheck = false;

    /**
     * Chooses the builder by type: 1 gives a 12-hour time picker, 2 gives a 24-hour time picker,
     * and any other value goes to the date builder, which handles its own sub-types. The fragment
     * is added under the tag "dialog". When a picker is already open, nothing is shown and only an
     * error is logged.
     */
    public static void showPicker(AbstractActivity callerActivity,
            String callBackFuncName, int type, String initData, String lowData,
            String maxData, WebView web, boolean cancelEvent, int focusType, int interval, String langSet) {
        // Time picker 버튼 간격의 유효성 체크
        if (interval > 0 && 60 % interval != 0) {
            // Only intervals that divide 60 evenly are kept. For example, 15 stays because 60 % 15
            // == 0, while 7 becomes 0 because 60 % 7 == 4. Zero and negative values skip the check
            // and pass through unchanged.
            interval = 0;
        }
        // Stays null when the chosen builder found duplicateEventCheck already set.
        DialogFragment picker = null;
        // When initData is null the type switch is skipped entirely, so even type 1 or 2 opens a
        // date picker, and that builder's default branch treats it as a full-date picker.
        if (initData != null) {
            switch (type) {
            case 1:{
            	picker = getTimePicker(callBackFuncName, callerActivity, initData, false, web, cancelEvent, interval);
            	break;
            }
            case 2:{
            	picker = getTimePicker(callBackFuncName, callerActivity, initData, true, web, cancelEvent, interval);
                break;
            }
            default:{
            	picker = getDatePicker(callBackFuncName, callerActivity, initData, lowData, maxData, type, web, cancelEvent, focusType, langSet);
                break;
            }
            }
        } else {
        	// Empty strings fail every length test in the builder, so the initial value stays at
        	// today and the bounds stay at the builder's defaults.
        	picker = getDatePicker(callBackFuncName, callerActivity, "", "", "", type, web, cancelEvent, focusType, langSet);
        }
    	// A null picker here means the builder refused because duplicateEventCheck was still true
    	// from an earlier picker.
    	if(picker == null){
    		Logger.e("Duplicate picker!");
    	}else{
    		// Uses the platform android.app FragmentManager, which matches the
    		// android.app.DialogFragment that the builders return.
    		FragmentManager fm = callerActivity.getFragmentManager();
    		FragmentTransaction ft = fm.beginTransaction();
    		// Any fragment still registered under "dialog" is removed in the same transaction that
    		// adds the new picker, so at most one fragment holds that tag afterwards.
    		Fragment prevDialog = fm.findFragmentByTag("dialog");
			if(prevDialog != null){
				ft.remove(prevDialog);
			}
			// Records the transaction on the back stack, so popping the back stack reverses this
			// remove-and-add.
			ft.addToBackStack(null);
			ft.add(picker, "dialog");
			// Unlike commit(), this does not throw when the activity has already saved its state;
			// in that case the transaction can be lost if the state is restored later.
			ft.commitAllowingStateLoss();
    	}
    }
    
    /** AlertDialog 방식의 Picker를 생성해서 띄운다. */
    public static AlertDialog showPickerOld(Activity callerActivity,
            String callBackFuncName, int type, String initData, String lowData,
            String maxData, WebView web, boolean cancelEvent, int focusType, int interval, String langSet) {
        // Time picker 버튼 간격의 유효성 체크
        if (interval > 0 && 60 % interval != 0) {
            // Same interval rule as in showPicker: for example, 20 is kept and 25 becomes 0.
            interval = 0;
        }
        // Remains null when a picker is already open, and that null is what the method returns.
        AlertDialog dialog = null;
        // A null initData again bypasses the type switch, so time types 1 and 2 end up as
        // full-date pickers.
        if (initData != null) {
            switch (type) {
            case 1:{
            	dialog = getTimePickerOld(callBackFuncName, callerActivity, initData, false, web, cancelEvent, interval);
            	break;
            }
            case 2:{
                dialog = getTimePickerOld(callBackFuncName, callerActivity, initData, true, web, cancelEvent, interval);
                break;
            }
            default:{
                dialog = getDatePickerOld(callBackFuncName, callerActivity, initData, lowData, maxData, type, web, cancelEvent, focusType, langSet);
                break;
            }
            }
        } else {
            // With empty strings, every length check in getDatePickerOld fails and all defaults
            // apply.
            dialog = getDatePickerOld(callBackFuncName, callerActivity, "", "", "", type, web, cancelEvent, focusType, langSet);
        }
    	// Only a built dialog is shown. Callers must handle a null return, which signals a
    	// duplicate request.
    	if(dialog != null){
    		dialog.show();
    	}
    	// Hands back the shown dialog, or null when duplicateEventCheck blocked the build.
    	return dialog;
    }

    /**
     * The method is static synchronized, so concurrent calls serialize on the DatePickerUtils
     * class. The flag is tested at the start and set at the end, so a second call inside the lock
     * sees true. The type selects the string format and the picker mode, and all parsed months are
     * converted to zero-based values before they reach the dialog.
     */
    @SuppressLint("InlinedApi")
    @TargetApi(11) private synchronized static AlertDialog getDatePickerOld(
            final String callBackFuncName, final Activity callerActivity,
            String initDate, String lowDate, String maxDate, int type,
            final WebView web, final boolean cancelEvent, int focusType, String langSet) {
        // A picker opened earlier has not closed yet, so this request is ignored and null is
        // returned.
        if (duplicateEventCheck) {
            return null;
        }

        // The DatePickerDialog used here is the one from this package; its OnDateSetListener also
        // delivers a week value and a cancel flag.
        DatePickerDialog dialog = null;
        Calendar cal        = Calendar.getInstance();
        // No branch of the switch below changes this for type 9 or the default branch, so
        // full-date pickers are built with pickerType 7. The other branches overwrite it with 3,
        // 1, 2 or 4.
        int pickerType      = 7;
        // The initial value defaults to today. Calendar.MONTH is already zero-based, so March
        // gives mm = 2.
        int yy = cal.get(Calendar.YEAR);
        int mm = cal.get(Calendar.MONTH);
        int dd = cal.get(Calendar.DAY_OF_MONTH);
        // Fallback bounds stay in effect unless a bound string has exactly the length the type
        // expects and passes the range check.
        int low_yy = 1901;
        int low_mm = 1;
        int low_dd = 1;
        int max_yy = 2037;
        int max_mm = 12;
        int max_dd = 31;

        DatePickerDialog.OnDateSetListener listener = null;
        // Becomes true for types 5 and 9, which reach the shared parsing code through switch
        // fall-through. It selects the month-first or day-first layout and is also passed on to
        // the dialog.
        boolean reverseFlag = false;

        switch (type) {
        // There is no break here, so type 5 falls into case 4 with reverseFlag set. Type 4 expects
        // "yyyyMM" and type 5 expects "MMyyyy". For example, "202403" and "032024" both give yy =
        // 2024 and mm = 2.
        case 5:
            reverseFlag = true;
        case 4:
            // pickerType 3 is the month-and-year mode, used by both type 4 and type 5.
            pickerType = 3;

            // Only a string of exactly 6 characters is parsed; any other length keeps today's
            // month. Integer.parseInt throws NumberFormatException on non-digits, which leaves the
            // method before the flag is set.
            if (initDate.length() == 6) {
                if (reverseFlag) {
                    // In the reversed layout, characters 0-1 are the month and 2-5 are the year.
                    int _mm = Integer.parseInt(initDate.substring(0, 2));
                    int _yy = Integer.parseInt(initDate.substring(2, 6));

                    // A month outside 1..12 discards both parts silently, so "202413" keeps
                    // today's date. The year is not range-checked.
                    if (_mm <= 12 && _mm >= 1) {
                        yy = _yy;
                        mm = _mm - 1;
                    }
                } else {
                    int _yy = Integer.parseInt(initDate.substring(0, 4));
                    int _mm = Integer.parseInt(initDate.substring(4, 6));

                    if (_mm <= 12 && _mm >= 1) {
                        yy = _yy;
                        mm = _mm - 1;
                    }
                }
            }

            // Same layout rules apply to the lower bound. lowDate and maxDate are dereferenced
            // without a null check, so callers must pass non-null strings.
            if (lowDate.length() == 6) {
                if (reverseFlag) {
                    int _mm = Integer.parseInt(lowDate.substring(0, 2));
                    int _yy = Integer.parseInt(lowDate.substring(2, 6));

                    if (_mm <= 12 && _mm >= 1) {
                        low_yy = _yy;
                        low_mm = _mm - 1;
                    }
                } else {
                    int _yy = Integer.parseInt(lowDate.substring(0, 4));
                    int _mm = Integer.parseInt(lowDate.substring(4, 6));

                    if (_mm <= 12 && _mm >= 1) {
                        low_yy = _yy;
                        low_mm = _mm - 1;
                    }
                }
            }

            // Upper bound parsed the same way; an invalid month keeps max_yy = 2037.
            if (maxDate.length() == 6) {
                if (reverseFlag) {
                    int _mm = Integer.parseInt(maxDate.substring(0, 2));
                    int _yy = Integer.parseInt(maxDate.substring(2, 6));

                    if (_mm <= 12 && _mm >= 1) {
                        max_yy = _yy;
                        max_mm = _mm - 1;
                    }
                } else {
                    int _yy = Integer.parseInt(maxDate.substring(0, 4));
                    int _mm = Integer.parseInt(maxDate.substring(4, 6));

                    if (_mm <= 12 && _mm >= 1) {
                        max_yy = _yy;
                        max_mm = _mm - 1;
                    }
                }
            }

            // Listener for the month-and-year picker. It reports yyyy and a two-digit MM; day and
            // week are ignored.
            listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yyyy, int MM,
                        int dd, int week, boolean cancle) {
                    // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                    datePickerDuplicateInit();

                    // The dialog can signal cancellation through the flag as well as through the
                    // cancel listener; both end in cancelEvent.
                    if (cancle) {
                        cancelEvent(callBackFuncName, callerActivity, web,
                                cancelEvent);
                        return;
                    }
                    // Converts the zero-based month back to 1..12 and pads it to two digits, so MM
                    // = 2 becomes "03".
                    int i = MM + 1;
                    String _yyyy = String.valueOf(yyyy);
                    String _mm = null;
                    if (i > 9) {
                        _mm = String.valueOf(i);
                    } else {
                        _mm = "0" + i;
                    }

                    JSONObject value = new JSONObject();
                    try {
                        // The status key is added only when the caller asked for cancel reporting.
                        // Otherwise success is signalled only by the presence of the date fields.
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        value.put("yyyy", _yyyy).put("MM", _mm);
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    // The page always receives the values nested under "dateInfo", for example
                    // {"dateInfo":{"yyyy":"2024","MM":"03"}}.
                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // JSONObject.quote turns the JSON into a quoted and escaped string literal, so
                    // the JavaScript function receives a string, not an object. callBackFuncName
                    // is appended without quoting.
                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    // loadUrl on a WebView must run on the UI thread, so the call is posted
                    // through the activity.
                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            };
            break;
        // Year-only picker (pickerType 1). The init and bound strings are taken as 4-digit years,
        // for example "2020". None of the three years is range-checked.
        case 6:

            pickerType = 1;
            // Any length other than 4 keeps the current year; a 4-character non-number throws
            // NumberFormatException.
            if (initDate.length() == 4) {
                yy = Integer.parseInt(initDate);
            }

            // Only the year bound changes here; low_mm and low_dd keep their defaults.
            if (lowDate.length() == 4) {
                low_yy = Integer.parseInt(lowDate);
            }

            if (maxDate.length() == 4) {
                max_yy = Integer.parseInt(maxDate);
            }

            // Reports only "yyyy". The month and day passed in by the dialog are ignored.
            listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yyyy, int MM,
                        int dd, int week, boolean cancle) {
                    // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                    datePickerDuplicateInit();

                    if (cancle) {
                        cancelEvent(callBackFuncName, callerActivity, web,
                                cancelEvent);
                        return;
                    }
                    int i = MM + 1;
                    String _yyyy = String.valueOf(yyyy);

                    JSONObject value = new JSONObject();
                    try {
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        // A year result looks like {"yyyy":"2024"}, plus "status":"SUCCESS" when
                        // cancel reporting is enabled.
                        value.put("yyyy", _yyyy);
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            };
            break;
        // Month-only picker (pickerType 2). A 2-digit string such as "05" gives mm = 4. These
        // month strings are not range-checked, unlike the 6- and 8-character formats.
        case 7:
            pickerType = 2;
            // yy keeps the current year, so the initial date is the given month of this year.
            if (initDate.length() == 2) {
                mm = Integer.parseInt(initDate) - 1;
            }

            // A month bound is pinned to the current year, so "03" gives a lower bound of March
            // this year.
            if (lowDate.length() == 2) {
                low_yy = yy;
                low_mm = Integer.parseInt(lowDate) - 1;
            }

            if (maxDate.length() == 2) {
                max_yy = yy;
                max_mm = Integer.parseInt(maxDate) - 1;
            }

            // Reports only a two-digit "MM".
            listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yyyy, int MM,
                        int dd, int week, boolean cancle) {
                    // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                    datePickerDuplicateInit();

                    if (cancle) {
                        cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                        return;
                    }

                    // 0-based 11 gives i = 12, which is already two digits and so is not padded.
                    int i = MM + 1;
                    String _mm = null;
                    if (i > 9) {
                        _mm = String.valueOf(i);
                    } else {
                        _mm = "0" + i;
                    }

                    JSONObject value = new JSONObject();
                    try {
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        value.put("MM", _mm);
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            };
            break;
        // Day-only picker (pickerType 4). Two-digit day strings are parsed without a range check.
        case 8:
            pickerType = 4;
            // When an initial day is given, the month is forced to January (0). Both bounds below
            // copy mm, so they also fall in January.
            if (initDate.length() == 2) {
                dd = Integer.parseInt(initDate);
                mm = 0;
            }

            // The bound day uses the current year and whatever mm holds at this point: January
            // when initDate was two characters long, otherwise the current month.
            if (lowDate.length() == 2) {
                low_yy = yy;
                low_mm = mm;
                low_dd = Integer.parseInt(lowDate);
            }

            if (maxDate.length() == 2) {
                max_yy = yy;
                max_mm = mm;
                max_dd = Integer.parseInt(maxDate);
            }

            // Reports only a two-digit "dd"; the listener's own dd parameter shadows the outer
            // variable.
            listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yyyy, int MM,
                        int dd, int week, boolean cancle) {
                    // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                    datePickerDuplicateInit();

                    if (cancle) {
                        cancelEvent(callBackFuncName, callerActivity, web,
                                cancelEvent);
                        return;
                    }

                    int i = MM + 1;
                    String _dd = null;
                    // A day of 7 becomes "07", and 10 and above are left as they are.
                    if (dd > 9) {
                        _dd = String.valueOf(dd);
                    } else {
                        _dd = "0" + dd;
                    }

                    JSONObject value = new JSONObject();
                    try {
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        value.put("dd", _dd);
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            };
            break;
        // There is no break here, so type 9 falls into the default branch with reverseFlag set.
        // Type 9 expects "ddMMyyyy" and every other type expects "yyyyMMdd". For example,
        // "25122023" and "20231225" both give yy = 2023, mm = 11 and dd = 25.
        case 9:
            reverseFlag = true;
        default:
            // Full-date strings must be exactly 8 characters long; anything else keeps today.
            if (initDate.length() == 8) {
                if (reverseFlag) {
                    // In the reversed layout, characters 4-7 are the year, 2-3 the month and 0-1
                    // the day.
                    int _yy = Integer.parseInt(initDate.substring(4, 8));
                    int _mm = Integer.parseInt(initDate.substring(2, 4));
                    int _dd = Integer.parseInt(initDate.substring(0, 2));

                    // The day is checked only against 1..31, not against the length of the month,
                    // so "20230231" passes this test.
                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        yy = _yy;
                        mm = _mm - 1;
                        dd = _dd;
                    }
                } else {
                    int _yy = Integer.parseInt(initDate.substring(0, 4));
                    int _mm = Integer.parseInt(initDate.substring(4, 6));
                    int _dd = Integer.parseInt(initDate.substring(6, 8));

                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        yy = _yy;
                        mm = _mm - 1;
                        dd = _dd;
                    }
                }
            }

            // The lower bound follows the same layout and checks; failing the checks leaves
            // 1901/1/1.
            if (lowDate.length() == 8) {
                if (reverseFlag) {
                    int _yy = Integer.parseInt(lowDate.substring(4, 8));
                    int _mm = Integer.parseInt(lowDate.substring(2, 4));
                    int _dd = Integer.parseInt(lowDate.substring(0, 2));

                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        low_yy = _yy;
                        low_mm = _mm - 1;
                        low_dd = _dd;
                    }
                } else {
                    int _yy = Integer.parseInt(lowDate.substring(0, 4));
                    int _mm = Integer.parseInt(lowDate.substring(4, 6));
                    int _dd = Integer.parseInt(lowDate.substring(6, 8));

                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        low_yy = _yy;
                        low_mm = _mm - 1;
                        low_dd = _dd;
                    }
                }
            }

            // The upper bound follows the same layout and checks; failing the checks leaves
            // 2037/12/31.
            if (maxDate.length() == 8) {
                if (reverseFlag) {
                    int _yy = Integer.parseInt(maxDate.substring(4, 8));
                    int _mm = Integer.parseInt(maxDate.substring(2, 4));
                    int _dd = Integer.parseInt(maxDate.substring(0, 2));

                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        max_yy = _yy;
                        max_mm = _mm - 1;
                        max_dd = _dd;
                    }
                } else {
                    int _yy = Integer.parseInt(maxDate.substring(0, 4));
                    int _mm = Integer.parseInt(maxDate.substring(4, 6));
                    int _dd = Integer.parseInt(maxDate.substring(6, 8));

                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        max_yy = _yy;
                        max_mm = _mm - 1;
                        max_dd = _dd;
                    }
                }
            }

            // Full-date listener. It reports yyyy, MM and dd, and adds week when the dialog
            // supplies one.
            listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yyyy, int MM,
                        int dd, int week, boolean cancle) {
                    // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                    datePickerDuplicateInit();

                    if (cancle) {
                        cancelEvent(callBackFuncName, callerActivity, web,
                                cancelEvent);
                        return;
                    }

                    int i = MM + 1;
                    String _yyyy = String.valueOf(yyyy);
                    String _mm = null;
                    String _dd = null;
                    // Month and day are padded separately, so (MM 0, dd 5) gives "01" and "05".
                    if (i > 9) {
                        _mm = String.valueOf(i);
                    } else {
                        _mm = "0" + i;
                    }

                    if (dd > 9) {
                        _dd = String.valueOf(dd);
                    } else {
                        _dd = "0" + dd;
                    }

                    JSONObject value = new JSONObject();
                    try {
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        // The week is added only when it falls within 0..6. Any other value, such
                        // as a negative one, leaves the key out.
                        if (week >= 0 && 6 >= week) {
                            value.put("yyyy", _yyyy).put("MM", _mm)
                                    .put("dd", _dd).put("week", week);
                        } else {
                            value.put("yyyy", _yyyy).put("MM", _mm)
                                    .put("dd", _dd);
                        }
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            };
            break;
        }

        // The dialog is themed from the WebView's context: the Holo light dialog theme on API 11
        // and above, otherwise the plain light no-title theme.
        final android.view.ContextThemeWrapper themedContext;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		    themedContext = new android.view.ContextThemeWrapper(web.getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		} else {
		    themedContext = new android.view.ContextThemeWrapper(web.getContext(), android.R.style.Theme_Light_NoTitleBar);
		}
		// Every parsed or default value goes into the dialog's constructor, along with
		// reverseFlag, focusType and langSet.
		dialog = new DatePickerDialog(themedContext,
                listener, pickerType, yy, mm, dd, low_yy, low_mm, low_dd,
                max_yy, max_mm, max_dd, reverseFlag, focusType, langSet);

        // 닫기 이벤트의 캔슬 이벤트 처리.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            // Back-button or outside-touch cancellation has to clear the flag as well, or every
            // later picker request would be refused.
            @Override
            public void onCancel(DialogInterface dialog) {
                // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                datePickerDuplicateInit();
                // Sends the FAIL result only when cancelEvent is true; otherwise the page hears
                // nothing.
                cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
            }
        });

        // The flag is set only after the build succeeds. A NumberFormatException during parsing
        // leaves the method before this line, so the flag stays false.
        duplicateEventCheck = true;
        return dialog;
    }

	/**
	 * Fragment version of getDatePickerOld. It parses the same formats with the same defaults, but
	 * hands the values to a DatePickerFragment through its argument Bundle. It is also static
	 * synchronized, so it shares the class lock with getDatePickerOld.
	 */
	@SuppressLint("NewApi")
    @TargetApi(11) private static synchronized DatePickerFragment getDatePicker(final String callBackFuncName, final Activity callerActivity, String initDate,
            String lowDate, String maxDate, int type, final WebView web,
            final boolean cancelEvent, int focusType, String langSet) {
        // Returning null makes showPicker log "Duplicate picker!" instead of adding a fragment.
        if (duplicateEventCheck) {
            return null;
        }

		DatePickerFragment datePicker = null;
        Calendar cal = Calendar.getInstance();
        // The type 9 and default branches never overwrite this value, so full-date fragments get
        // pickerType 7.
        int pickerType = 7;
        int yy = cal.get(Calendar.YEAR);
        int mm = cal.get(Calendar.MONTH);
        int dd = cal.get(Calendar.DAY_OF_MONTH);
        int low_yy = 1901;
        int low_mm = 1;
        int low_dd = 1;
        int max_yy = 2037;
        int max_mm = 12;
        int max_dd = 31;

        DatePickerDialog.OnDateSetListener listener = null;
        boolean reverseFlag = false;

        // Same case layout as the dialog builder: types 5 and 9 set reverseFlag and then fall into
        // case 4 and the default branch.
        switch (type) {
        case 5:
            reverseFlag = true;
        case 4:
            pickerType = 3;

            // Month-and-year parsing: "yyyyMM", or "MMyyyy" for type 5. A month outside 1..12
            // leaves today's value unchanged.
            if (initDate.length() == 6) {
                if (reverseFlag) {
                    int _mm = Integer.parseInt(initDate.substring(0, 2));
                    int _yy = Integer.parseInt(initDate.substring(2, 6));

                    if (_mm <= 12 && _mm >= 1) {
                        yy = _yy;
                        mm = _mm - 1;
                    }
                } else {
                    int _yy = Integer.parseInt(initDate.substring(0, 4));
                    int _mm = Integer.parseInt(initDate.substring(4, 6));

                    if (_mm <= 12 && _mm >= 1) {
                        yy = _yy;
                        mm = _mm - 1;
                    }
                }
            }

            // Non-null strings are required here too, because length() is called directly.
            if (lowDate.length() == 6) {
                if (reverseFlag) {
                    int _mm = Integer.parseInt(lowDate.substring(0, 2));
                    int _yy = Integer.parseInt(lowDate.substring(2, 6));

                    if (_mm <= 12 && _mm >= 1) {
                        low_yy = _yy;
                        low_mm = _mm - 1;
                    }
                } else {
                    int _yy = Integer.parseInt(lowDate.substring(0, 4));
                    int _mm = Integer.parseInt(lowDate.substring(4, 6));

                    if (_mm <= 12 && _mm >= 1) {
                        low_yy = _yy;
                        low_mm = _mm - 1;
                    }
                }
            }

            if (maxDate.length() == 6) {
                if (reverseFlag) {
                    int _mm = Integer.parseInt(maxDate.substring(0, 2));
                    int _yy = Integer.parseInt(maxDate.substring(2, 6));

                    if (_mm <= 12 && _mm >= 1) {
                        max_yy = _yy;
                        max_mm = _mm - 1;
                    }
                } else {
                    int _yy = Integer.parseInt(maxDate.substring(0, 4));
                    int _mm = Integer.parseInt(maxDate.substring(4, 6));

                    if (_mm <= 12 && _mm >= 1) {
                        max_yy = _yy;
                        max_mm = _mm - 1;
                    }
                }
            }

            // Builds the same yyyy/MM result as the dialog version and sends it through
            // WNResponseDatePicker.
            listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yyyy, int MM,
                        int dd, int week, boolean cancle) {
                    // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                    datePickerDuplicateInit();

                    if (cancle) {
                        cancelEvent(callBackFuncName, callerActivity, web,
                                cancelEvent);
                        return;
                    }
                    int i = MM + 1;
                    String _yyyy = String.valueOf(yyyy);
                    String _mm = null;
                    // For example, a zero-based MM of 8 gives i = 9, which is padded to "09".
                    if (i > 9) {
                        _mm = String.valueOf(i);
                    } else {
                        _mm = "0" + i;
                    }

                    // Nothing reaches the page if put fails; the exception is only logged, and the
                    // outer object is built from whatever was added.
                    JSONObject value = new JSONObject();
                    try {
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        value.put("yyyy", _yyyy).put("MM", _mm);
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Produces javascript:WNResponseDatePicker(cb, "{\"dateInfo\":{...}}").
                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            };
            break;
        // Year-only formats: each of the three strings must be 4 characters long to be used.
        case 6:

            pickerType = 1;
            if (initDate.length() == 4) {
                yy = Integer.parseInt(initDate);
            }

            if (lowDate.length() == 4) {
                low_yy = Integer.parseInt(lowDate);
            }

            if (maxDate.length() == 4) {
                max_yy = Integer.parseInt(maxDate);
            }

            // Year-only result. The month value passed by the dialog is not used.
            listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yyyy, int MM,
                        int dd, int week, boolean cancle) {
                    // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                    datePickerDuplicateInit();

                    if (cancle) {
                        cancelEvent(callBackFuncName, callerActivity, web,
                                cancelEvent);
                        return;
                    }
                    int i = MM + 1;
                    String _yyyy = String.valueOf(yyyy);

                    JSONObject value = new JSONObject();
                    try {
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        value.put("yyyy", _yyyy);
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            };
            break;
        // Month-only picker; "12" gives mm = 11, and the bounds take the current year.
        case 7:
            pickerType = 2;
            if (initDate.length() == 2) {
                mm = Integer.parseInt(initDate) - 1;
            }

            // The lower month bound is paired with the current year and keeps the default day of
            // 1.
            if (lowDate.length() == 2) {
                low_yy = yy;
                low_mm = Integer.parseInt(lowDate) - 1;
            }

            if (maxDate.length() == 2) {
                max_yy = yy;
                max_mm = Integer.parseInt(maxDate) - 1;
            }

            // Month-only result with a padded MM.
            listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yyyy, int MM,
                        int dd, int week, boolean cancle) {
                    // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                    datePickerDuplicateInit();

                    if (cancle) {
                        cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                        return;
                    }

                    int i = MM + 1;
                    String _mm = null;
                    if (i > 9) {
                        _mm = String.valueOf(i);
                    } else {
                        _mm = "0" + i;
                    }

                    JSONObject value = new JSONObject();
                    try {
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        value.put("MM", _mm);
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            };
            break;
        // Day-only picker; giving an initial day also pins the month to January.
        case 8:
            pickerType = 4;
            if (initDate.length() == 2) {
                dd = Integer.parseInt(initDate);
                mm = 0;
            }

            // The bounds copy mm, which is 0 after a 2-character init string and the current month
            // otherwise.
            if (lowDate.length() == 2) {
                low_yy = yy;
                low_mm = mm;
                low_dd = Integer.parseInt(lowDate);
            }

            if (maxDate.length() == 2) {
                max_yy = yy;
                max_mm = mm;
                max_dd = Integer.parseInt(maxDate);
            }

            // Day-only result with a padded dd.
            listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yyyy, int MM,
                        int dd, int week, boolean cancle) {
                    // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                    datePickerDuplicateInit();

                    if (cancle) {
                        cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                        return;
                    }

                    int i = MM + 1;
                    String _dd = null;
                    if (dd > 9) {
                        _dd = String.valueOf(dd);
                    } else {
                        _dd = "0" + dd;
                    }

                    JSONObject value = new JSONObject();
                    try {
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        value.put("dd", _dd);
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            };
            break;
        // Falls through into the default branch with the day-first layout, "ddMMyyyy".
        case 9:
            reverseFlag = true;
        default:
            // Any other length, including the empty string passed when initData was null, keeps
            // today.
            if (initDate.length() == 8) {
                if (reverseFlag) {
                    int _yy = Integer.parseInt(initDate.substring(4, 8));
                    int _mm = Integer.parseInt(initDate.substring(2, 4));
                    int _dd = Integer.parseInt(initDate.substring(0, 2));

                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        yy = _yy;
                        mm = _mm - 1;
                        dd = _dd;
                    }
                } else {
                    int _yy = Integer.parseInt(initDate.substring(0, 4));
                    int _mm = Integer.parseInt(initDate.substring(4, 6));
                    int _dd = Integer.parseInt(initDate.substring(6, 8));

                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        yy = _yy;
                        mm = _mm - 1;
                        dd = _dd;
                    }
                }
            }

            // The lower bound needs a valid month and a day within 1..31 for all three parts to
            // replace the defaults.
            if (lowDate.length() == 8) {
                if (reverseFlag) {
                    int _yy = Integer.parseInt(lowDate.substring(4, 8));
                    int _mm = Integer.parseInt(lowDate.substring(2, 4));
                    int _dd = Integer.parseInt(lowDate.substring(0, 2));

                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        low_yy = _yy;
                        low_mm = _mm - 1;
                        low_dd = _dd;
                    }
                } else {
                    int _yy = Integer.parseInt(lowDate.substring(0, 4));
                    int _mm = Integer.parseInt(lowDate.substring(4, 6));
                    int _dd = Integer.parseInt(lowDate.substring(6, 8));

                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        low_yy = _yy;
                        low_mm = _mm - 1;
                        low_dd = _dd;
                    }
                }
            }

            // The upper bound follows the same rule, and replaces all three parts or none.
            if (maxDate.length() == 8) {
                if (reverseFlag) {
                    int _yy = Integer.parseInt(maxDate.substring(4, 8));
                    int _mm = Integer.parseInt(maxDate.substring(2, 4));
                    int _dd = Integer.parseInt(maxDate.substring(0, 2));

                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        max_yy = _yy;
                        max_mm = _mm - 1;
                        max_dd = _dd;
                    }
                } else {
                    int _yy = Integer.parseInt(maxDate.substring(0, 4));
                    int _mm = Integer.parseInt(maxDate.substring(4, 6));
                    int _dd = Integer.parseInt(maxDate.substring(6, 8));

                    if (_mm <= 12 && _mm >= 1 && _dd <= 31 && _dd >= 1) {
                        max_yy = _yy;
                        max_mm = _mm - 1;
                        max_dd = _dd;
                    }
                }
            }

            // Full-date result; the week is included only when it lies within 0..6.
            listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int yyyy, int MM,
                        int dd, int week, boolean cancle) {
                    // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                    datePickerDuplicateInit();

                    if (cancle) {
                        cancelEvent(callBackFuncName, callerActivity, web,
                                cancelEvent);
                        return;
                    }

                    int i = MM + 1;
                    String _yyyy = String.valueOf(yyyy);
                    String _mm = null;
                    String _dd = null;
                    if (i > 9) {
                        _mm = String.valueOf(i);
                    } else {
                        _mm = "0" + i;
                    }

                    if (dd > 9) {
                        _dd = String.valueOf(dd);
                    } else {
                        _dd = "0" + dd;
                    }

                    JSONObject value = new JSONObject();
                    try {
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        // The week is passed through as a number, while the date parts are
                        // strings.
                        if (week >= 0 && 6 >= week) {
                            value.put("yyyy", _yyyy).put("MM", _mm)
                                    .put("dd", _dd).put("week", week);
                        } else {
                            value.put("yyyy", _yyyy).put("MM", _mm)
                                    .put("dd", _dd);
                        }
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The callback name is spliced into the script unquoted, so it is evaluated as
                    // JavaScript.
                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    // Posts the loadUrl to the UI thread, since the listener may be called from
                    // elsewhere.
                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            };
            break;
        }

        // The theme is chosen the same way as in the dialog builder, wrapping the WebView's
        // context.
        final android.view.ContextThemeWrapper themedContext;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            themedContext = new android.view.ContextThemeWrapper(web.getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        }else{
            themedContext = new android.view.ContextThemeWrapper(web.getContext(), android.R.style.Theme_Light_NoTitleBar);
        }
        
        // The context and listeners are handed over through setters, while all the numeric and
        // flag values go into the argument Bundle.
        datePicker = new DatePickerFragment();
        datePicker.setContext(themedContext);
        // The listener is the one chosen by the type switch; it is never null because every
        // branch, including the default, assigns one.
        datePicker.setOnDateSetListener(listener);
        // Bundle keys: yy/mm/dd, low_*, max_*, pickerType, reverseFlag, focusType and langSet. All
        // months are zero-based except the untouched defaults.
        Bundle args = new Bundle();
        args.putInt("yy", yy);
        args.putInt("mm", mm);
        args.putInt("dd", dd);
        args.putInt("low_yy", low_yy);
        args.putInt("low_mm", low_mm);
        args.putInt("low_dd", low_dd);
        args.putInt("max_yy", max_yy);
        args.putInt("max_mm", max_mm);
        args.putInt("max_dd", max_dd);
        args.putInt("pickerType", pickerType);
        args.putBoolean("reverseFlag", reverseFlag);
        args.putInt("focusType", focusType);
        args.putString("langSet", langSet);
        datePicker.setArguments(args);

        // 닫기 이벤트의 캔슬 이벤트 처리.
        datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {

            // Cancelling clears the duplicate flag so that the next showPicker call can build a
            // picker again.
            @Override
            public void onCancel(DialogInterface dialog) {
                // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                datePickerDuplicateInit();
                // Reports the cancellation only when the caller opted in through cancelEvent.
                cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
            }
        });

        // Set last, so a parse exception never leaves the flag stuck at true.
        duplicateEventCheck = true;
        return datePicker;
    }

    /**
     * Sends the cancel result to the page. The result is built only when cancelEvent is true;
     * otherwise the method does nothing.
     */
    static void cancelEvent(String callBackFuncName, final Activity callerActivity, final WebView web, boolean cancelEvent) {
        // When this is false, cancellation is silent and the page is never called back.
        if (cancelEvent) {
            final StringBuffer sb = new StringBuffer(
                    "javascript:WNResponseDatePicker(");
            // The cancel payload is {"status":"FAIL","error":"cancel."}, and it is not wrapped in
            // "dateInfo" the way success results are.
            JSONObject value = new JSONObject();
            try {
                value.put("status", "FAIL");
                value.put("error", "cancel.");
            } catch (JSONException e) {
                PLog.printTrace(e);
            }

            // Quoted with JSONObject.quote just like the success path, so the page always receives
            // a string argument.
            sb.append(callBackFuncName).append(", ")
                    .append(JSONObject.quote(value.toString())).append(")");

            // Runs on the caller activity's UI thread, which loadUrl requires.
            callerActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    web.loadUrl(sb.toString());
                }
            });
        }
    }

    /**
     * Clears the single-picker lock. It is called from every set, cancel and dismiss handler, so a
     * new picker can be built afterwards.
     */
    static void datePickerDuplicateInit() {
        duplicateEventCheck = false;
    }
    
    /**
     * Builds a TimePickerDialogEx. A 24-hour picker takes "HHmm" and a 12-hour picker takes
     * "hhmmAM" or "hhmmPM". The minute is rounded down to the interval, and the dismiss handler
     * uses the flag to tell whether a value was already reported.
     */
    @SuppressLint("InlinedApi")
    @TargetApi(11) private static AlertDialog getTimePickerOld(
            final String callBackFuncName, final Activity callerActivity,
            String initDate, final boolean is24Hour, final WebView web,
            final boolean cancelEvent, int interval) {
        // 피커가 닫히기 전의 중복 호출은 무시
        if (duplicateEventCheck) {
            return null;
        }

        TimePickerDialogEx dialog;
        
        // These stay at -1 when the string has the wrong length and are passed to the dialog that
        // way. With interval > 0, the rounding below turns mm = -1 into 0, because (-1 / 15) * 15
        // == 0 in integer division.
        int hh = -1;
        int mm = -1;

        if (is24Hour) {
            // 24-hour input must be exactly 4 characters; "0930" gives hh = 9 and mm = 30.
            if (initDate.length() == 4) {
                hh = Integer.parseInt(initDate.substring(0, 2));
                mm = Integer.parseInt(initDate.substring(2, 4));

                // Hours are accepted from 0 to 23. "2400" falls back to the current time, while
                // "0030" is kept.
                if (hh > 23 || hh < 0 || mm > 59 || mm < 0) {
                    Calendar cal = Calendar.getInstance();
                    hh = cal.get(Calendar.HOUR_OF_DAY);
                    mm = cal.get(Calendar.MINUTE);
                }
            }
        } else {
            // 12-hour input is 6 characters: "0730PM" gives hh = 19 and "1200AM" gives hh = 0.
            if (initDate.length() == 6) {
                String part = initDate.substring(4, 6);

                hh = Integer.parseInt(initDate.substring(0, 2));
                mm = Integer.parseInt(initDate.substring(2, 4));

                // The comparison is case-sensitive. A suffix other than "AM" or "PM", such as
                // "pm", leaves hh as it was parsed.
                if (part.equals("AM")) {
                    if (hh == 12) {
                        hh = 0;
                    }
                } else if (part.equals("PM")) {
                    if (hh != 12) {
                        hh += 12;
                    }
                }

                // Any out-of-range result, for example "1399AM" with mm = 99, replaces both the
                // hour and the minute with the current time.
                if (hh > 23 || hh < 0 || mm > 59 || mm < 0) {
                    Calendar cal = Calendar.getInstance();
                    hh = cal.get(Calendar.HOUR_OF_DAY);
                    mm = cal.get(Calendar.MINUTE);
                }
            }
        }

        // 초기화 될 분은 인터벌에 맞는 분으로 지정 12시 51분에 30분단위로라면 12시 30분으로
        if (interval > 0 && mm % interval != 0) {
            // Integer division rounds down. For example, 44 with an interval of 15 gives (44 / 15)
            // * 15 = 30.
            mm = (mm / interval) * interval;
        }

        // Uses the same Holo-or-light theme choice as the date pickers, based on the WebView's
        // context.
        final android.view.ContextThemeWrapper themedContext;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            themedContext = new android.view.ContextThemeWrapper(web.getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        }else{
            themedContext = new android.view.ContextThemeWrapper(web.getContext(), android.R.style.Theme_Light_NoTitleBar);
        }
        
        // The listener reports the time only if the flag is still set. It then clears the flag,
        // which tells the dismiss handler that a value was already sent.
        dialog = new TimePickerDialogEx(themedContext, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                if(duplicateEventCheck) {
                    // Clearing the flag first is what stops onDismiss from also sending a cancel
                    // result for this same picker.
                    datePickerDuplicateInit();

                    String _hh = null;
                    String _mm = null;
                    String _time = null;

                    // 24-hour values are padded to two digits each; 9:05 becomes "09" and "05".
                    if (is24Hour) {
                        if (hourOfDay > 9) {
                            _hh = String.valueOf(hourOfDay);
                        } else {
                            _hh = "0" + hourOfDay;
                        }

                        if (minute > 9) {
                            _mm = String.valueOf(minute);
                        } else {
                            _mm = "0" + minute;
                        }
                    } else {
                        int temp;
                        // Hours 12 to 23 give a quotient of 1, which means PM; 12 stays 12 and 15
                        // becomes 15 % 12 = 3, shown as "03".
                        if (hourOfDay / 12 > 0) {
                            _time = "PM";

                            if (hourOfDay == 12) {
                                temp = 12;
                            } else {
                                temp = hourOfDay % 12;
                            }

                            if (temp > 9) {
                                _hh = String.valueOf(temp);
                            } else {
                                _hh = "0" + temp;
                            }
                        } else {
                            _time = "AM";

                            // Midnight (hour 0) is shown as 12 AM, and hours 1 to 11 keep their
                            // value.
                            if (hourOfDay == 0) {
                                temp = 12;
                            } else {
                                temp = hourOfDay % 12;
                            }

                            if (temp > 9) {
                                _hh = String.valueOf(temp);
                            } else {
                                _hh = "0" + temp;
                            }
                        }

                        if (minute > 9) {
                            _mm = String.valueOf(minute);
                        } else {
                            _mm = "0" + minute;
                        }
                    }

                    // A 12-hour result looks like {"HH":"03","mm":"30","part":"PM"}, and a 24-hour
                    // one has only HH and mm.
                    JSONObject value = new JSONObject();
                    try {
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        // HH is the padded hour in either mode; in 12-hour mode it ranges over
                        // 01..12.
                        if (is24Hour) {
                            value.put("HH", _hh).put("mm", _mm);
                        } else {
                            value.put("HH", _hh).put("mm", _mm).put("part",
                                    _time);
                        }
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    // The activity is taken from the WebView's context, not from callerActivity,
                    // so that context must be an Activity or the cast throws ClassCastException.
                    Activity caller = (Activity) web.getContext();
                    caller.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            }

        }, hh, mm, is24Hour);
        
        // 타임피커 버튼 간격 설정
        dialog.setTimeInterval(interval);
        dialog.setPreMinute(mm);

        // The picker ignores touches outside its window, so only the dialog's own controls can
        // close it.
        dialog.setCanceledOnTouchOutside(false);

        // Runs on every close, whether or not a value was set.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // If the flag is still true, no time was reported, so the close counts as a
                // cancellation.
                if (duplicateEventCheck) {
                    cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                }

                // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                datePickerDuplicateInit();
            }
        });

        // Set after the dialog and its listeners are wired; the next builder call will return null
        // until the picker closes.
        duplicateEventCheck = true;
        return dialog;
    }

	/**
	 * Fragment version of getTimePickerOld. It uses the same parsing, rounding and result format,
	 * but delivers the values to a TimePickerFragment through its argument Bundle.
	 */
	@SuppressLint("NewApi")
    @TargetApi(11) private static TimePickerFragment getTimePicker(
            final String callBackFuncName, final Activity callerActivity,
            String initDate, final boolean is24Hour, final WebView web,
            final boolean cancelEvent, int interval) {
        // 피커가 닫히기 전의 중복 호출은 무시
        if (duplicateEventCheck) {
            // A picker is already open, so showPicker logs a duplicate and shows nothing.
            return null;
        }

		TimePickerFragment timePicker = null;

        // Stays at -1 if the input length does not match the mode; with interval > 0 the minute
        // then rounds to 0.
        int hh = -1;
        int mm = -1;

        if (is24Hour) {
            if (initDate.length() == 4) {
                hh = Integer.parseInt(initDate.substring(0, 2));
                mm = Integer.parseInt(initDate.substring(2, 4));

                // Hours are accepted from 0 to 23. "2400" falls back to the current time.
                if (hh > 23 || hh < 0 || mm > 59 || mm < 0) {
                    Calendar cal = Calendar.getInstance();
                    hh = cal.get(Calendar.HOUR_OF_DAY);
                    mm = cal.get(Calendar.MINUTE);
                }
            }
        } else {
            // A 6-character string is needed in 12-hour mode, for example "0915AM" gives hh = 9
            // and mm = 15.
            if (initDate.length() == 6) {
                String part = initDate.substring(4, 6);

                hh = Integer.parseInt(initDate.substring(0, 2));
                mm = Integer.parseInt(initDate.substring(2, 4));

                // "12xxAM" maps to hour 0 and "01xxPM" to hour 13, while "12xxPM" stays 12.
                if (part.equals("AM")) {
                    if (hh == 12) {
                        hh = 0;
                    }
                } else if (part.equals("PM")) {
                    if (hh != 12) {
                        hh += 12;
                    }
                }

                if (hh > 23 || hh < 0 || mm > 59 || mm < 0) {
                    Calendar cal = Calendar.getInstance();
                    hh = cal.get(Calendar.HOUR_OF_DAY);
                    mm = cal.get(Calendar.MINUTE);
                }
            }
        }

        // 초기화 될 분은 인터벌에 맞는 분으로 지정 12시 51분에 30분단위로라면 12시 30분으로
        if (interval > 0 && mm % interval != 0) {
            // For example, minute 59 with an interval of 10 becomes 50, and minute 0 is never
            // changed.
            mm = (mm / interval) * interval;
        }

        final android.view.ContextThemeWrapper themedContext;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            themedContext = new android.view.ContextThemeWrapper(web.getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        }else{
            themedContext = new android.view.ContextThemeWrapper(web.getContext(), android.R.style.Theme_Light_NoTitleBar);
        }
        // The context and listeners are set on the fragment directly, and the numeric values
        // travel in its arguments.
        timePicker = new TimePickerFragment();
        timePicker.setContext(themedContext);
        // Only the first set call while the flag is true builds and sends a result; later calls do
        // nothing.
        timePicker.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                if(duplicateEventCheck) {
                    // Clearing the flag here keeps the dismiss handler from reporting a cancel
                    // after a successful choice.
                    datePickerDuplicateInit();

                    String _hh = null;
                    String _mm = null;
                    String _time = null;

                    if (is24Hour) {
                        if (hourOfDay > 9) {
                            _hh = String.valueOf(hourOfDay);
                        } else {
                            _hh = "0" + hourOfDay;
                        }

                        if (minute > 9) {
                            _mm = String.valueOf(minute);
                        } else {
                            _mm = "0" + minute;
                        }
                    } else {
                        int temp;
                        // Integer division by 12 splits the day: 0..11 gives 0 for AM, and 12..23
                        // gives 1 for PM.
                        if (hourOfDay / 12 > 0) {
                            _time = "PM";

                            if (hourOfDay == 12) {
                                temp = 12;
                            } else {
                                temp = hourOfDay % 12;
                            }

                            if (temp > 9) {
                                _hh = String.valueOf(temp);
                            } else {
                                _hh = "0" + temp;
                            }
                        } else {
                            _time = "AM";

                            // Hour 0 is shown as "12" AM; hour 7 becomes "07".
                            if (hourOfDay == 0) {
                                temp = 12;
                            } else {
                                temp = hourOfDay % 12;
                            }

                            if (temp > 9) {
                                _hh = String.valueOf(temp);
                            } else {
                                _hh = "0" + temp;
                            }
                        }

                        if (minute > 9) {
                            _mm = String.valueOf(minute);
                        } else {
                            _mm = "0" + minute;
                        }
                    }

                    JSONObject value = new JSONObject();
                    try {
                        if (cancelEvent) {
                            value.put("status", "SUCCESS");
                        }
                        if (is24Hour) {
                            value.put("HH", _hh).put("mm", _mm);
                        } else {
                            value.put("HH", _hh).put("mm", _mm).put("part",
                                    _time);
                        }
                    } catch (JSONException e) {
                        PLog.printTrace(e);
                    }

                    JSONObject returnValue = new JSONObject();
                    try {
                        returnValue.put("dateInfo", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final StringBuffer sb = new StringBuffer(
                            "javascript:WNResponseDatePicker(");
                    sb.append(callBackFuncName).append(", ")
                            .append(JSONObject.quote(returnValue.toString()))
                            .append(")");

                    // Here too the WebView's context is cast to Activity to reach runOnUiThread.
                    Activity caller = (Activity) web.getContext();
                    caller.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            web.loadUrl(sb.toString());
                        }
                    });
                }
            }

        });

        // These keys hand the parsed start time and settings to the fragment: hh, mm, is24Hour and
        // interval.
        Bundle args = new Bundle();
        args.putInt("hh", hh);
        args.putInt("mm", mm);
        args.putBoolean("is24Hour", is24Hour);
        args.putInt("interval", interval);
        args.putInt("mm", mm);
        // Stored as false, so the fragment's dialog is not closed by an outside touch.
        args.putBoolean("isCanceledOnTouchOutside", false);
        timePicker.setArguments(args);

        // Handles every close: it reports a cancel when no value was sent, then always clears the
        // flag.
        timePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // If the flag is true here, onTimeSet never ran, so the page is told the picker
                // was cancelled when cancelEvent is enabled.
                if (duplicateEventCheck) {
                    cancelEvent(callBackFuncName, callerActivity, web, cancelEvent);
                }

                // 데이트 피커가 닫힌 이후 duplicate체크를 초기화
                datePickerDuplicateInit();
            }
        });

        // This marks the fragment as the one live picker until its set or dismiss handler clears
        // the flag.
        duplicateEventCheck = true;
        return timePicker;
    }
    
}
