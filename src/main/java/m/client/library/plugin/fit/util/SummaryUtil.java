package m.client.library.plugin.fit.util;

import com.zenmedor.wellness.fit.FitConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import m.client.library.plugin.fit.db.SamplesInfo;
import m.client.library.plugin.fit.db.SummaryInfo;

/**
 * A day's step and sleep summaries from its per-minute samples. Sleep minutes are graded by their
 * value: FitConfig.SLEEP_BAD_VALUE or more is awake (bad), above SLEEP_SOSO_VALUE soso, else good.
 */
public class SummaryUtil {

	/** The summaries keep nothing between days. */
	public static void clearAllVariable() {
	}

	/** Step minutes and steps, in total. */
	public static SummaryInfo calculateTotalStepData(SummaryInfo info, List<SamplesInfo> samples) {
		for (SamplesInfo sample : samples) {
			if ("step".equals(sample.getType()) && sample.getValue() > 0) {
				info.totalCount++;
				info.totalValue += sample.getValue();
			}
		}
		return info;
	}

	/** Sleep minutes by grade; none without samples. */
	public static SummaryInfo calculateSleepData(SummaryInfo info, List<SamplesInfo> samples) {
		if (samples == null) {
			return info;
		}
		for (SamplesInfo sample : samples) {
			if ("step".equals(sample.getType())) {
				continue;
			}
			int value = sample.getValue();
			if (value >= FitConfig.SLEEP_BAD_VALUE) {
				info.badCount++;
				info.badValue += value;
			} else if (value > FitConfig.SLEEP_SOSO_VALUE) {
				info.sosoCount++;
				info.sosoValue += value;
			} else {
				info.goodCount++;
				info.goodValue += value;
			}
			info.sleepCount++;
			info.sleepValue += value;
		}
		info.totalCount = info.sleepCount;
		info.totalValue = info.sleepValue;
		return info;
	}

	/**
	 * The sleep that ends on the day ("yyyy-MM-dd HH:mm" start and end): it starts the evening
	 * before when the start time is later than the end time. {"",""} when the times are unknown or,
	 * today, the sleep has not ended by now.
	 */
	public static String[] getTheMostRecentSleepStart(String day, String nowDetail, String sleepStart, String sleepEnd, boolean isToday) {
		if (sleepStart.length() != 5 || sleepEnd.length() != 5) {
			return new String[] { "", "" };
		}
		String startDay = day;
		if (sleepStart.compareTo(sleepEnd) > 0) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(format.parse(day));
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				startDay = format.format(calendar.getTime());
			} catch (Exception e) {
				return new String[] { "", "" };
			}
		}
		String end = day + " " + sleepEnd;
		if (isToday && end.compareTo(nowDetail) > 0) {
			return new String[] { "", "" };
		}
		return new String[] { startDay + " " + sleepStart, end };
	}
}
