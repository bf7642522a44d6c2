package m.client.library.addon.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenmedor.wellness.R;

import java.util.Calendar;

/**
 * The page's date popup: a DatePicker with OK and Cancel; its title shows the picked date and
 * weekday. Months are 0-based (a month of 12 is January of the next year).
 */
public class DatePickerDialog extends AlertDialog {

	/** The picked date (week 0 for Sunday), or cancel for the Cancel button. */
	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int month, int day, int week, boolean cancel);
	}

	private static final int[] WEEKDAYS = { R.string.mp_addon_popup_sunday, R.string.mp_addon_popup_monday,
			R.string.mp_addon_popup_tuesday, R.string.mp_addon_popup_wednesday, R.string.mp_addon_popup_thursday,
			R.string.mp_addon_popup_friday, R.string.mp_addon_popup_saturday };

	/**
	 * @param pickerType which fields show: 1 year, 2 month, 4 day, added up
	 * @param focusType  how the page asked for the popup (focus or press); it shows the same either way
	 * @param langSet    the page's language; the labels follow the app's own
	 */
	public DatePickerDialog(Context context, final OnDateSetListener listener, int pickerType, int yy, int mm, int dd,
			int lowYy, int lowMm, int lowDd, int maxYy, int maxMm, int maxDd, boolean reverseFlag, int focusType, String langSet) {
		super(context);
		final DatePicker picker = new DatePicker(context);
		picker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view) {
				setTitle(String.format("%04d-%02d-%02d ", view.getYear(), view.getMonth() + 1, view.getDayOfMonth())
						+ getContext().getString(WEEKDAYS[view.getDayOfWeek()]));
			}
		});
		picker.init(pickerType, reverseFlag, day(yy, mm, dd), day(lowYy, lowMm, lowDd), day(maxYy, maxMm, maxDd));
		setView(picker);
		setButton(BUTTON_POSITIVE, context.getString(R.string.mp_ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), picker.getDayOfWeek(), false);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.mp_cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), picker.getDayOfWeek(), true);
			}
		});
	}

	private static Calendar day(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day);
		return calendar;
	}
}
