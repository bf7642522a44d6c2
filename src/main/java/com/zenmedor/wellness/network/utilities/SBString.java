/*
 * Validates strings against a fixed set of regular-expression rules and converts between strings
 * and numbers. Malformed numeric input yields a caller-supplied default or an empty string instead
 * of an exception.
 */
package com.zenmedor.wellness.network.utilities;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class SBString {
	/**
	 * criterion is trimmed and lowercased, so " EMAIL " selects the email rule. A null criterion
	 * throws, and an unrecognised one leaves regex null, which Pattern.matches rejects with an
	 * exception. Pattern.matches must match the whole value, and the rules ending in * also accept
	 * an empty value.
	 */
	public static boolean checkParameter(String criterion, String value) {
		criterion = criterion.trim().toLowerCase();
		String regex = null;
		if ("num".equals(criterion)) {
			regex = "^[0-9]*$"; // num
		} else if ("eng".equals(criterion)) {
			regex = "^[a-zA-Z]*$"; // eng
		} else if ("kor".equals(criterion)) {
			regex = "^[ㄱ-ㅎ가-힣]*$"; // kor
		} else if ("eng_num".equals(criterion) || "num_eng".equals(criterion)) {
			regex = "^[a-zA-Z0-9]*$"; // eng_num
		} else if ("kor_num".equals(criterion) || "num_kor".equals(criterion)) {
			regex = "^[ㄱ-ㅎ가-힣0-9]*$"; // kor_num
		} else if ("email".equals(criterion)) {
			regex = "^[_0-9a-zA-Z-\\.]+@[0-9a-zA-Z]+(\\.[_0-9a-zA-Z-]+)*$"; // email
		} else if ("hp".equals(criterion)) {
			// Example: "01012345678" matches as 01, then 0, then 1234 for the \d{4} group, then
			// 5678.
			regex = "^01(?:0|1|[6-9])+(?:\\d{3}|\\d{4})+\\d{4}$"; // hp 폰
		} else if ("tel".equals(criterion)) {
			regex = "^\\d{2,3}\\d{3,4}\\d{4}$";// tel 번호
		} else if ("ssn".equals(criterion)) {
			regex = "^\\d{6}-[1-4]\\d{6}";// ssn
		} else if ("ip".equals(criterion)) {
			regex = "([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})";// ip
		}
		return Pattern.matches(regex, value);
	}

	/**
	 * A non-String object triggers ClassCastException, and null or out-of-range text triggers
	 * NumberFormatException. Both return defaultInt, so "3000000000" yields the default; the long
	 * and double variants behave the same way.
	 */
	public static int stringToInteger(Object obj, int defaultInt) {
		int returnInt = defaultInt;
		try {
			String strValue = (String) obj;
			returnInt = Integer.parseInt(strValue);
		} catch (Exception e) {
			returnInt = defaultInt;
		}

		return returnInt;
	}

	public static long stringToLong(Object obj, long defaultLong) {
		long returnLong = defaultLong;
		try {
			String strValue = (String) obj;
			returnLong = Long.parseLong(strValue);
		} catch (Exception e) {
			returnLong = defaultLong;
		}

		return returnLong;
	}

	public static double stringToDouble(Object obj, double defaultDouble) {
		double returnDouble = defaultDouble;
		try {
			String strValue = (String) obj;
			returnDouble = Double.parseDouble(strValue);
		} catch (Exception e) {
			returnDouble = defaultDouble;
		}

		return returnDouble;
	}

	/**
	 * Commas are stripped first, so already formatted input can be reformatted. Input with a dot
	 * becomes, for example, "1234.5" to "1,234.50"; otherwise "1234567" becomes "1,234,567", using
	 * default-locale symbols. Unparseable text returns "" after the stack trace is printed, and a
	 * null value throws before either try block.
	 */
	public static String addComma(String value) {

		String ret = "";
		String s_value;

		s_value = value.replaceAll(",", "");
		if (s_value.contains(".")) {
			try {
				Double d_value = Double.valueOf(s_value);

				DecimalFormat df = new DecimalFormat(",##0.00");

				ret = df.format(d_value.doubleValue());
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			try {
				Long l_value = Long.parseLong(s_value);

				DecimalFormat df = new DecimalFormat(",###");

				ret = df.format(l_value);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return ret;
	}
}
