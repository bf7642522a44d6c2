package m.client.library.addon.popup;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * Time Picker Dialog Ext Class
 */
public class TimePickerDialogEx extends TimePickerDialog {

    private int timeInterval = 0;
    private int preMinute = -1;
    private boolean mIgnoreEvent = false;

    /**
     * Time Picker Dialog Ex Constructor
     * @param context Context
     * @param callBack OnTimeSetListener
     * @param hourOfDay int
     * @param minute int
     * @param is24HourView boolean
     */
    public TimePickerDialogEx(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);

    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        super.onTimeChanged(timePicker, hourOfDay, minute);

        //intervel이 0이 아니면 무한루프에 빠질수 있음.
        if ( timeInterval > 1 && !mIgnoreEvent ) {
            //preMinute값을 이용해서 hourOfDay속성값을 변경 한다.
            //Minute값이 interval에 비해 크거나 작다면 interval의 값을 늘리거나 줄임.
            if ( minute%timeInterval != 0 ) {

                if ( preMinute == 0 && minute == 59) {
                    //뒤로 분이 감소하는 경우
                    //분이 줄어드는 경우이니 preMinute를 60으로 즉 hour값을 늘려준다.
                    preMinute = 60;
                    hourOfDay++;
                }


                if (preMinute > minute) {
                    //뒤로 분이 감소하는경우 preMinute분 만큼 interval값이 커진다.
                    minute = minute+1-timeInterval;
                }
                else {
                    //뒤로 분이 증가하는 경우 preMinute분 만큼 interval값이 증가한다.
                    minute = minute-1+timeInterval;
                }
                if (minute == 60) {
                    minute = 0;
                    hourOfDay = (hourOfDay + 1) % 24;
                }
                mIgnoreEvent = true;
                timePicker.setCurrentHour(hourOfDay);
                timePicker.setCurrentMinute(minute);
                preMinute = minute;
                mIgnoreEvent = false;
            }
        }
    }

    /**
     * 타임 피커의 인터벌 설정
     * @param timeInterval 타임피커의 인터벌 설정값
     */
    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    /**
     * 이전에 선택된 시간값 설정
     * @param pre 이전에 선택된 시간
     */
    public void setPreMinute(int pre) {
        this.preMinute = pre;
    }
}
