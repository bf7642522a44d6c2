/*
 * Shows a TimePickerDialogEx from a DialogFragment. Callers set the time-set listener, an optional
 * themed context and an optional dismiss listener, then pass a Bundle to setArguments. It copies
 * the hour, minute, interval, 24-hour flag and outside-touch flag into fields. onCreateDialog
 * builds the dialog from these fields, and onDismiss forwards dismissal to the listener.
 */
package m.client.library.addon.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * TimePickerFragment Class.
 */
public class TimePickerFragment extends DialogFragment {

    private int hh;
    private int mm;
    /**
     * This value goes to TimePickerDialogEx.setTimeInterval, which snaps minutes only when it is
     * greater than 1. A missing key reads as 0, which turns snapping off.
     */
    private int interval;

    private boolean is24Hour;
    private boolean isCanceledOnTouchOutside;

    TimePickerDialog.OnTimeSetListener onTimeSetListener;

    Context themedContext;

    DialogInterface.OnDismissListener dismissListener;

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        this.onTimeSetListener = listener;
    }

    public void setContext(Context context) {
        this.themedContext = context;
    }

    public void setOnDismissListener (DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        hh       = args.getInt("hh");
        mm       = args.getInt("mm");
        interval = args.getInt("interval");
        is24Hour = args.getBoolean("is24Hour");
        isCanceledOnTouchOutside = args.getBoolean("isCanceledOnTouchOutside");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (this.dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerDialogEx dialog = null;
        dialog = new TimePickerDialogEx(this.themedContext != null ? this.themedContext : getActivity(), onTimeSetListener, hh, mm, is24Hour);
        dialog.setTimeInterval(this.interval);
        // The starting minute seeds preMinute. TimePickerDialogEx compares the next minute against
        // it to tell whether the user moved forward or back.
        dialog.setPreMinute(mm);
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);

        return dialog;
    }

}
