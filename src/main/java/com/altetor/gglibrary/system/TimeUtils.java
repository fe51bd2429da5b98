/*
 * Calendar helpers that give a clock time today or tomorrow in the default time zone. The file
 * also has a formatter that splits a duration into days, hours, minutes and seconds, and a bubble
 * sort that returns a sorted copy of a list of longs.
 */
package com.altetor.gglibrary.system;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeUtils {

    /**
     *返回毫秒
     */
    public static long getNextDayTimeMillis(int hh, int mm){

        Calendar calendar=Calendar.getInstance();
        // The day is advanced before the fields are set, so the result is the given time tomorrow.
        // Calendar is lenient by default, so an out-of-range hh or mm rolls over.
        calendar.add(Calendar.DAY_OF_MONTH,1);
        calendar.set(Calendar.HOUR_OF_DAY, hh);
        calendar.set(Calendar.MINUTE,mm);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        return calendar.getTimeInMillis();
    }

    /**
     *返回毫秒
     */
    public static long getTodayTimeMillis(int hh, int mm){
        Calendar calendar=Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hh);
        calendar.set(Calendar.MINUTE,mm);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        return calendar.getTimeInMillis();
    }

    public static String formatTime(long ms) {
        // For example, 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, giving 01天01小时01分钟01秒.
        // Days are not capped, and negative input gives negative fields.
        long day = ms/24/60/60/1000;
        long hour= ms%(1000*60*60*24)/(1000*60*60);
        long minute= ms%(1000*60*60)/(1000*60);
        long second= ms%(1000*60)/1000;
        return String.format("%02d天%02d小时%02d分钟%02d秒",day,hour,minute,second);
    }

    public static ArrayList<Long> sortAscending(ArrayList<Long> times){
        // clone is shallow, but the Long elements are immutable, so the caller's list is left
        // unchanged. Null elements throw when they are unboxed.
        ArrayList<Long> list = (ArrayList<Long>) times.clone();
        for (int i = 0; i < list.size()-1; i++) {
            // 一共需要比较多少轮，N个数字，总共需要比较N-1轮
            boolean flag = false;
            for (int j = 0; j < list.size()-1-i; j++) {
                // 第i轮比较中需要判断多少次
                // N个数字，第一轮比较需要判断N-1次
                if (list.get(j) > list.get(j+1)) {
                    long t = list.get(j);
                    list.set(j,list.get(j+1));
                    list.set(j+1,t);
                    flag = true;
                }
            }
            // A pass with no swaps means the list is already sorted, so the remaining passes are
            // skipped.
            if (!flag) break;
        }

        return list;

    }

}
