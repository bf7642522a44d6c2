/*
 * Robolectric tests of the popups a page opens through page calls: a toast, a confirm with two
 * buttons, single and multiple choice lists, date and time pickers, and a cancelled picker. Each
 * test builds the call's JSON options and wraps them with arg as a page would send them. It lets
 * the main looper run so the dialog appears, then clicks a button or item and checks the
 * javascript: URL the page is called back with. The helpers shown and press idle the main looper,
 * so that work posted there has run before the dialog or the URL is read.
 */
package com.zenmedor.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import m.client.library.addon.popup.DatePicker;
import m.client.library.addon.popup.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    /**
     * Wraps the options as a one-element array whose element is the options' JSON text; for
     * example {"message":"Hi"} becomes ["{\"message\":\"Hi\"}"].
     */
    private static String arg(JSONObject json) {
        return new JSONArray().put(json.toString()).toString();
    }

    /**
     * Runs pending main-looper work first, then returns the latest dialog; the cast fails with
     * ClassCastException if that dialog is not an AlertDialog.
     */
    private static AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the button and idles the main looper, so whatever the click posts has run before the
     * caller reads the last URL.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toastShowsThePagesMessage() throws Exception {
        BaseActivity activity = App.start();
        App.call(activity, "wn2PopupInstance", arg(new JSONObject().put("message", "Goal reached").put("showTime", "SHORT")));
        assertEquals("Goal reached", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmReportsThePressedButtonsIndex() throws Exception {
        BaseActivity activity = App.start();
        JSONArray buttons = new JSONArray().put(new JSONObject().put("title", "Yes").put("cbFuncName", "onYes"))
                .put(new JSONObject().put("title", "Later").put("cbFuncName", "onLater"));
        // With two buttons the test expects the second, Later, on the neutral button. Its index 1
        // is passed to the page through eval(onLater)(1).
        App.call(activity, "wn2PopupConfirm", arg(new JSONObject().put("title", "Sync").put("message", "Sync now?")
                .put("buttons", buttons.toString()).put("waitUntilDone", "N")));
        press(shown(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("javascript:eval(onLater)(1);", App.lastUrl(activity));
    }

    /**
     * List options that can't be cancelled, with callback onPick and one OK button. In MULTI mode
     * item 0 starts selected ("[0]"); other modes start with none ("-1").
     */
    private static JSONObject list(String mode, JSONArray items) throws Exception {
        return new JSONObject().put("mode", mode).put("title", "Pick").put("list", items.toString()).put("cancelable", "N")
                .put("callback", "onPick").put("selected", mode.equals("MULTI") ? "[0]" : "-1")
                .put("buttons", new JSONArray().put(new JSONObject().put("title", "OK").put("cbFuncName", "onChosen")).toString());
    }

    @Test
    public void listReportsTheChosenItemAndAnEmptyListDoesNotBlockTheNext() throws Exception {
        BaseActivity activity = App.start();
        JSONArray items = new JSONArray().put(new JSONObject().put("title", "Walk").put("value", "w"))
                .put(new JSONObject().put("title", "Run").put("value", "r"));

        // An empty list comes first, and whatever dialog is latest after it is kept. The next call
        // with items must open a new dialog, which shows the empty list did not block it.
        App.call(activity, "wn2PopupList", arg(list("NORMAL", new JSONArray())));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog before = ShadowDialog.getLatestDialog();
        App.call(activity, "wn2PopupList", arg(list("NORMAL", items)));
        AlertDialog dialog = shown();
        assertNotSame(before, dialog);
        // A second call while the list is still open is expected to open nothing new, so the
        // latest dialog stays the same one.
        App.call(activity, "wn2PopupList", arg(list("NORMAL", items)));
        assertSame(dialog, shown());

        // Choosing item 1 is expected to call WNCBNormalChoiceListPopup with escaped JSON holding
        // selectedIdx 1 and the title Run, and then the callback name onPick.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        String url = App.lastUrl(activity);
        // The URL doubles as the failure message, so a failed check shows what the page was sent.
        assertEquals(url, true, url.startsWith("javascript:WNCBNormalChoiceListPopup(") && url.contains("selectedIdx\\\":1")
                && url.contains("Run") && url.endsWith(", onPick)"));
    }

    @Test
    public void multiChoiceListReportsTheCheckedItems() throws Exception {
        BaseActivity activity = App.start();
        JSONArray items = new JSONArray().put(new JSONObject().put("title", "Walk").put("value", "w"))
                .put(new JSONObject().put("title", "Run").put("value", "r"));
        App.call(activity, "wn2PopupList", arg(list("MULTI", items)));
        AlertDialog dialog = shown();
        // Clicking item 1 checks Run while Walk stays checked from selected [0], so both titles
        // are expected in WNCBMultiChoicePopup after OK.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        String url = App.lastUrl(activity);
        assertEquals(url, true, url.startsWith("javascript:WNCBMultiChoicePopup(") && url.contains("Walk") && url.contains("Run"));
    }

    /**
     * Picker options with callback onDate and interval 0; some tests pass empty strings for min
     * and max.
     */
    private static JSONObject date(String type, String init, String min, String max) throws Exception {
        return new JSONObject().put("callback", "onDate").put("dateType", type).put("initDate", init)
                .put("minDate", min).put("maxDate", max).put("interval", "0");
    }

    @Test
    public void datePickerReturnsThePickedDateWithinItsBounds() throws Exception {
        BaseActivity activity = App.start();
        // initDate 17 Dec 2026 lies past maxDate 30 Nov 2026, and OK without changes is expected
        // to return 2026-11-30. The week field comes back as 1 for that Monday.
        App.call(activity, "wn2PopupDate", arg(date("YMD", "20261217", "20260101", "20261130")));
        AlertDialog dialog = shown();
        // The dialog's class must be the library's DatePickerDialog itself, not a subclass or a
        // plain AlertDialog.
        assertEquals(DatePickerDialog.class, dialog.getClass());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:WNResponseDatePicker(onDate, \"{\\\"dateInfo\\\":{\\\"yyyy\\\":\\\"2026\\\",\\\"MM\\\":\\\"11\\\","
                + "\\\"dd\\\":\\\"30\\\",\\\"week\\\":1}}\")", App.lastUrl(activity));

        // DMY reads 01022025 day first, so the expected reply is 1 February 2025: yyyy 2025, MM
        // 02, dd 01, and week 6 for that Saturday.
        App.call(activity, "wn2PopupDate", arg(date("DMY", "01022025", "", "")));
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:WNResponseDatePicker(onDate, \"{\\\"dateInfo\\\":{\\\"yyyy\\\":\\\"2025\\\",\\\"MM\\\":\\\"02\\\","
                + "\\\"dd\\\":\\\"01\\\",\\\"week\\\":6}}\")", App.lastUrl(activity));
    }

    @Test
    public void cancelledPickerReportsTheCancelWhenAskedTo() throws Exception {
        BaseActivity activity = App.start();
        // This older call uses its own option names (callBackFuncName, lowdate, maxdate,
        // focusType). Cancel is expected to send status FAIL with error "cancel." through the same
        // WNResponseDatePicker.
        App.call(activity, "wnRequestDatePickerEx", arg(new JSONObject().put("callBackFuncName", "onDate").put("type", "YMD")
                .put("initDate", "20261217").put("lowdate", "").put("maxdate", "").put("focusType", "PRESS")));
        press(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("javascript:WNResponseDatePicker(onDate, \"{\\\"status\\\":\\\"FAIL\\\",\\\"error\\\":\\\"cancel.\\\"}\")",
                App.lastUrl(activity));
    }

    @Test
    public void timePickerReturnsHoursAndMinutes() throws Exception {
        BaseActivity activity = App.start();
        // HM24 with 0930 is expected back as HH 09 and mm 30, both two digits with a leading zero.
        App.call(activity, "wn2PopupDate", arg(date("HM24", "0930", "", "")));
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        String url = App.lastUrl(activity);
        assertEquals(url, true, url.startsWith("javascript:WNResponseDatePicker(onDate, ") && url.contains("HH\\\":\\\"09")
                && url.contains("mm\\\":\\\"30"));

        // 0030 checks that the midnight hour comes back as 00 in 24-hour form.
        App.call(activity, "wn2PopupDate", arg(date("HM24", "0030", "", "")));
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        url = App.lastUrl(activity);
        assertEquals(url, true, url.contains("HH\\\":\\\"00") && url.contains("mm\\\":\\\"30"));

        // a picker still open when the screen is recreated is shown again, not a crash
        App.call(activity, "wn2PopupDate", arg(date("HM24", "0930", "", "")));
        // recreate rebuilds the activity, so the dialog found after idling must be a new instance,
        // and it must be showing.
        AlertDialog shownBefore = shown();
        activity.recreate();
        AlertDialog restored = shown();
        assertNotSame(shownBefore, restored);
        assertEquals(true, restored.isShowing());
    }
}
