package m.client.library.addon.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.zenmedor.wellness.R;

import java.util.Calendar;

/**
 * The date picker the page's date popup shows: year, month and day wheels, any of which may be
 * hidden, in year-month-day or day-month-year order, kept between a lowest and a highest date.
 */
public class DatePicker extends LinearLayout {

	/** Called after each change of the picked date. */
	public interface OnDateChangedListener {
		void onDateChanged(DatePicker view);
	}

	private final NumberPicker year;
	private final NumberPicker month;
	private final NumberPicker day;
	private final Calendar date = Calendar.getInstance();
	private Calendar min;
	private Calendar max;
	private OnDateChangedListener listener = null;

	public DatePicker(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.addon_popup_date_picker, this, true);
		year = findViewById(R.id.year);
		month = findViewById(R.id.month);
		day = findViewById(R.id.day);
		month.setMinValue(1);
		month.setMaxValue(12);
		NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				date.set(Calendar.DAY_OF_MONTH, 1);
				date.set(year.getValue(), month.getValue() - 1, 1);
				date.set(Calendar.DAY_OF_MONTH, Math.min(day.getValue(), date.getActualMaximum(Calendar.DAY_OF_MONTH)));
				update();
			}
		};
		year.setOnValueChangedListener(change);
		month.setOnValueChangedListener(change);
		day.setOnValueChangedListener(change);
	}

	/**
	 * @param fields which wheels show: 1 year, 2 month, 4 day, added up
	 * @param reverse day-month-year order
	 */
	public void init(int fields, boolean reverse, Calendar initial, Calendar lowest, Calendar highest) {
		year.setVisibility((fields & 1) != 0 ? View.VISIBLE : View.GONE);
		month.setVisibility((fields & 2) != 0 ? View.VISIBLE : View.GONE);
		day.setVisibility((fields & 4) != 0 ? View.VISIBLE : View.GONE);
		if (reverse) {
			removeAllViews();
			addView(day);
			addView(month);
			addView(year);
		}
		min = lowest;
		max = highest;
		date.setTimeInMillis(initial.getTimeInMillis());
		year.setMinValue(min.get(Calendar.YEAR));
		year.setMaxValue(max.get(Calendar.YEAR));
		update();
	}

	public void setOnDateChangedListener(OnDateChangedListener listener) {
		this.listener = listener;
	}

	/** Keeps the date within the bounds and shows it. */
	private void update() {
		if (date.before(min)) {
			date.setTimeInMillis(min.getTimeInMillis());
		} else if (date.after(max)) {
			date.setTimeInMillis(max.getTimeInMillis());
		}
		year.setValue(getYear());
		month.setValue(getMonth() + 1);
		day.setMinValue(1);
		day.setMaxValue(date.getActualMaximum(Calendar.DAY_OF_MONTH));
		day.setValue(getDayOfMonth());
		if (listener != null) {
			listener.onDateChanged(this);
		}
	}

	public int getYear() {
		return date.get(Calendar.YEAR);
	}

	/** 0 for January. */
	public int getMonth() {
		return date.get(Calendar.MONTH);
	}

	public int getDayOfMonth() {
		return date.get(Calendar.DAY_OF_MONTH);
	}

	/** 0 for Sunday. */
	public int getDayOfWeek() {
		return date.get(Calendar.DAY_OF_WEEK) - 1;
	}
}
