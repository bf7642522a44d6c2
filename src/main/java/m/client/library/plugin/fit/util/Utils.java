package m.client.library.plugin.fit.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static date helpers. Each call builds its own SimpleDateFormat, so no formatter is shared
 * between threads.
 */
public class Utils {


	/**
	 *
	 * If a number of "Single digits" are entered, it is converted to "0Single digit."
	 * 한자리수 일 경우에는 십의 자리수에 0 을 붙여 리턴함
	 * 
	 * @param input
	 *            변환할 숫자
	 * @return 두자리 문자열
	 */
	public static String convert2digitString(int input) {

		String input_str = null;

		// Only values below 10 are padded: 7 gives "07", while 12 and 123 are returned unchanged.
		if (input < 10) // 한자리수 일경우
		{
			input_str = "0" + String.valueOf(input);
		}

		else
		// 두자리수 일 경우
		{
			input_str = String.valueOf(input);
		}

		return input_str;
	}


	/**
	 *
	 * Compares the given date and time with the current time.
	 * 전달 받은 시간과 현재시간의 비교
	 * 
	 * @param date
	 *            연, 월, 일 순서의 날짜 배열
	 * @param hourString
	 *            시
	 * @param minString
	 *            분
	 * @return 전달 받은 시간이 과거 시간이면 false, 미래 시간이면 true return
	 */
	public static boolean isFuture(String[] date, String hourString, String minString) {



		// The string is read in the device's default time zone, so the check is against local
		// wall-clock time.
		SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Date currentTime = new Date();

		// date must hold at least year, month and day, e.g. {"2015","11","26"}, "09", "05" gives
		// "2015-11-26 09:05"; a shorter array throws outside the try.
		String input = date[0]+"-"+date[1]+"-"+date[2]+" "+hourString+":"+minString;

		try {
			Date rowTime = transFormat.parse(input);

			if ((rowTime.getTime() > currentTime.getTime())) {

				return true;
			} else {
				return false;
			}


		} catch (ParseException e) {

			e.printStackTrace();
		}

		// Input that cannot be parsed counts as not in the future.
		return false;
	}

	/**
	 * Returns a string for today's date.
	 * @return yyyy-MM-dd
	 */
	public static String todayDateString() {

		SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date currentTime = new Date();

		return transFormat.format(currentTime);
	}

}
