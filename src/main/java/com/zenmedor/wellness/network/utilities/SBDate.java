/*
 * Formats the current time or an epoch-millisecond value with SimpleDateFormat, substituting a
 * default pattern when given null. It also computes whole-day differences and one-day offsets by
 * plain millisecond arithmetic.
 */
package com.zenmedor.wellness.network.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SBDate {

    /**
     * 오늘날짜를 String 타입으로 리턴한다
     *
     * @param pattern
     * @return
     */

    public static String getToday2String(String pattern) {
        if (pattern == null)
            pattern = "yyyyMMdd";

        // SimpleDateFormat uses the default locale and time zone, and a malformed pattern throws
        // IllegalArgumentException out of this method.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String buf = sdf.format(new Date());

        return buf;
    }

    /**
     * Long형 --> Date(String)형으로 변환한다
     *
     * @param dt
     * @param pattern
     * @return
     */

    public static String toDateString(long dt, String pattern) {

        if (pattern == null)
            pattern = "yyyy/MM/dd HH:mm:ss.SSS";

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(dt));

    }

    /**
     * 날짜 사이의 IntervalDays를 계산해 준다
     *
     * @param startDate
     * @param endDate
     * @return
     */

    public static long day2Day(long startDate, long endDate) {
        long day2day = 0;

        try {
            // The result is the integer division of the millisecond gap by 86,400,000, truncated
            // toward zero: a 36-hour span gives 1, and an end before the start gives a negative
            // count.
            java.util.Date sDate 	= new java.util.Date(startDate);
            java.util.Date eDate 	= new java.util.Date(endDate);

            // 밀리초 초 분 시 일
            day2day = (eDate.getTime() - sDate.getTime()) / (1000 * 		60 * 60 * 24);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return day2day;
    }

    public static String getPrevDate(long dt, String pattern) {
        if (pattern == null)
            pattern = "yyyyMMdd";

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Subtracts exactly 86,400,000 ms, which still fits in int arithmetic, then formats in the
        // default time zone; getNextDate adds the same amount.
        String date = sdf.format(new Date(dt - (24 * 60 * 60 * 1000)));

        return date;
    }

    public static String getNextDate(long dt, String pattern) {
        if (pattern == null) pattern = "yyyyMMdd";

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String date = sdf.format(new Date(dt + (24 * 60 * 60 * 1000)));

        return date;
    }

}
