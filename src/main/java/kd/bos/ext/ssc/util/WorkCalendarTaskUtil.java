/*
 * Static time helpers for work-calendar code: getMinutes turns two HHMM-style strings into the
 * minute gap between them, and getMonthOfYear lists each month touched by a date range as yyyyMM
 * numbers.
 */
package kd.bos.ext.ssc.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工作日历工具类
 */
public class WorkCalendarTaskUtil {
	private static final Log logger = LogFactory.getLog(WorkCalendarTaskUtil.class);

	/**
	 * 获取两个时间点相差分钟数, 如： beginTime=900； endTime=1100 ，返回120
	 *
	 * @param beginTime 开始时间
	 * @param endTime   结束时间
	 * @return 相差的分钟数
	 */
	public static int getMinutes(String beginTime, String endTime) {
		// Left-pads to four digits so short forms parse, e.g. "900" becomes "0900", hour 9, minute
		// 0; only the first four characters are read.
		while(beginTime.length() < 4) {
			beginTime = "0"+beginTime;
		}
		while(endTime.length() < 4) {
			endTime = "0"+endTime;
		}
		int beginHour = Integer.parseInt(beginTime.substring(0, 2));
		int beginMinute = Integer.parseInt(beginTime.substring(2, 4));
		int endHour = Integer.parseInt(endTime.substring(0, 2));
		int endMinute = Integer.parseInt(endTime.substring(2, 4));
		// For 900 and 1100: 660 - 540 = 120. An end earlier than the begin gives a negative
		// result.
		return endHour * 60 + endMinute - (beginHour * 60 + beginMinute);
	}

    /**
     * 获得时间段中所有的月份(以YYYYMM的格式)
     *
     * @param startDate 开始日期
     * @param endDate    结束日期
     */
    public static List<Long> getMonthOfYear(Object startDate, Object endDate) {
        List<Long> monthOfYears = new ArrayList<Long>();
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.setTime((Date) startDate);
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1);
        end.setTime((Date) endDate);
        // Day 2 keeps end after its month's first even when start's time of day is later, so a
        // mid-March start and an early-May end yield March, April and May.
        end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), 2);
        Calendar curr = start;
        while (curr.before(end)) {
            monthOfYears.add(Long.parseLong(DateUtil.format(curr.getTime(), "yyyyMM")));
            curr.add(Calendar.MONTH, 1);
        }
        return monthOfYears;
    }
}
