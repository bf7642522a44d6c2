/*
 * Shows a DatePickerDialog from a DialogFragment. Callers first set the date-set listener, an
 * optional themed context and an optional cancel listener. They then pass a Bundle to
 * setArguments, which copies the initial date, the date bounds, picker type, focus type, reverse
 * flag and language into fields. onCreateDialog hands all of these to the DatePickerDialog
 * constructor, and onCancel forwards cancellation to the listener.
 */
package m.client.library.addon.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * DatePickerFragment Class.
 */
public class DatePickerFragment extends DialogFragment {

    private int yy;
    private int mm;
    private int dd;

    /**
     * These defaults hold only until setArguments runs. It overwrites every bound, and
     * Bundle.getInt yields 0 for a key the bundle lacks.
     */
    private int low_yy = 1901;
    private int low_mm = 1;
    private int low_dd = 1;
    private int max_yy = 2037;
    private int max_mm = 12;
    private int max_dd = 31;

    private int pickerType = 7;

    private int focusType;

    private boolean reverseFlag = false;

    private String langSet = "";

    DatePickerDialog.OnDateSetListener onDateSetListener;
    Context themedContext;
    DialogInterface.OnCancelListener cancelListener;

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.onDateSetListener = listener;
    }

    public void setContext(Context context) {
        this.themedContext = context;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    @Override
    public void setArguments(Bundle args) {
        // args must not be null, since every read below dereferences it.
        super.setArguments(args);

        yy   = args.getInt("yy"  );
        mm   = args.getInt("mm"  );
        dd   = args.getInt("dd"  );

        low_yy = args.getInt("low_yy");
        low_mm = args.getInt("low_mm");
        low_dd = args.getInt("low_dd");

        max_yy = args.getInt("max_yy");
        max_mm = args.getInt("max_mm");
        max_dd = args.getInt("max_dd");

        pickerType = args.getInt("pickerType");
        focusType  = args.getInt("focusType" );

        reverseFlag = args.getBoolean("reverseFlag");

        // getString returns null for an absent key, so langSet can become null despite its empty
        // default.
        langSet = args.getString("langSet");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (this.cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null themed context falls back to the hosting activity. Keep the constructor arguments
        // in this order, with reverseFlag, focusType and langSet last.
        return new DatePickerDialog(
                this.themedContext != null ? this.themedContext : getActivity(),
                this.onDateSetListener,
                pickerType,
                yy,
                mm,
                dd,
                low_yy,
                low_mm,
                low_dd,
                max_yy,
                max_mm,
                max_dd,
                reverseFlag,
                focusType,
                langSet);
    }

}
