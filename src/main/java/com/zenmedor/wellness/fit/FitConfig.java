package com.zenmedor.wellness.fit;

/**
 * Config Class
 *
 */
public class FitConfig {

    public static final int REBON_MAX_COUNT = 7;
    /**
     * 12 × 60 = 720, one count per minute across the 12 hours.
     */
    public static final int SYNCH_COUNT = 12 * 60; //12시간 데이터
    public static final String GOOD_STATUS = "good";
    public static final String SOSO_STATUS = "soso";
    public static final String BAD_STATUS = "bad";

    public static final int SLEEP_BAD_VALUE = 11; //깨어날 경우로 판단되면 11 리턴
    public static final int SLEEP_SOSO_VALUE= 2; // 2보다 크면 보통 (soso) , 작으면 좋음 (good)
    /**
     * 1 / 0.2 = 5 and 1 / 0.06 ≈ 16.6, the multipliers shown.
     */
    public static final double SLEEP_BAD_TIME_RATE = 0.2; // 부족 : 0.2(5x time)
    public static final double SLEEP_SOSO_TIME_RATE = 0.06; // 보통 : 0.06(16.6x time)


    public static final int SLEEP_SOSO_WAKE_COUNT = 1; // 보통 : 중간 깬 시간 1회 이상 -> 보통 (soso)
    public static final int SLEEP_BAD_WAKE_COUNT = 3; // 부족 : 중간 깬 시간 3회 이상 -> 부족 (bad)

}
