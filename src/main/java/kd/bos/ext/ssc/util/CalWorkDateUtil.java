/*
 * Computes the working minutes between two moments from per-day work periods stored in monthly
 * ssc_userworkperiod records. The constructor runs one query covering the months between the start
 * and end dates for one sharing center and one level (user, group or center). It indexes the
 * results by a "sscId[-group][-user]" key and rewrites each DailyWorkPeriod's day into a
 * yyyyMMdd-style integer. calWorkTime then fetches the job's list with getDailyWorkPeriods. It
 * clips the first and last day's periods with getStartDayWorkPeriod and getEndDayWorkPeriod,
 * working on copies, and adds up the minutes. The map is built only once per instance, so days in
 * months that were not loaded add nothing.
 */
package kd.bos.ext.ssc.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.ssc.pojo.DailyWorkPeriod;
import kd.bos.ext.ssc.pojo.SimpleJob;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计算在工作日历中的时间
 */
public class CalWorkDateUtil {

    private static final Log log = LogFactory.getLog(CalWorkDateUtil.class);
    /**
     * 人员每天的工作时间:key:sscId-userGroup-userId
     */
    private Map<String, List<DailyWorkPeriod>> userDailyWorkPeriodMap;

    /**
     * 获取 CalWorkDateUtil实例。
     */
    public static CalWorkDateUtil getInstance(long shareCenterId, Date startDate, Date endDate, String type) {
        // Each call builds a new instance and queries the database again.
        return new CalWorkDateUtil(shareCenterId, startDate, endDate, type);
    }

    /**
     * @param shareCenterId 共享中心id
     * @param startDate     单据接收时间
     * @param endDate       单据结束日期
     * @param type          user/group/ssc
     */
    public CalWorkDateUtil(long shareCenterId, Date startDate, Date endDate, String type) {
        iniCalendar(shareCenterId, startDate, endDate, type);
    }

    /**
     * 获取人的工作日历数据
     *
     * @param centerId  共享中心id
     * @param startDate 单据接收日期
     * @param endDate   单据结束日期
     */
    private void iniCalendar(long centerId, Date startDate, Date endDate, String type) {
        // Loads only the month keys that WorkCalendarTaskUtil returns for the start–end span, and
        // only for this center.
        QFilter filter = new QFilter("monthofyear", "in", WorkCalendarTaskUtil.getMonthOfYear(startDate, endDate));
        filter.and(new QFilter("sscId", "=", centerId));
        // The type picks the calendar level. "user" needs both user and group set, "group" needs a
        // group and no user, and "ssc" needs neither. Any other value adds no level filter, so
        // rows of every level are loaded.
        if (type.equals("user")) {
            filter.and(new QFilter("user", ">", 0));
            filter.and(new QFilter("usergroup", ">", 0));
        } else if (type.equals("group")) {
            filter.and(new QFilter("user", "=", 0));
            filter.and(new QFilter("usergroup", ">", 0));
        } else if (type.equals("ssc")) {
            filter.and(new QFilter("user", "=", 0));
            filter.and(new QFilter("usergroup", "=", 0));
        }
        DynamicObjectCollection monthlyWorkPeriods = QueryServiceHelper.query("ssc_userworkperiod", "id,sscid,usergroup,user,monthofyear,monthlyworkperiod_tag", filter.toArray(), "monthofyear asc");
        // 筛选 sscId、userGroup、userId 和 monthOfYear 相同的记录，并取 id 字段较大一项的记录
        Collection<DynamicObject> sortedDistinctWorkPeriods = monthlyWorkPeriods.stream()
                .collect(Collectors.toMap(k -> k.getString("sscid") + '-' + k.getLong("usergroup") + '-' + k.getLong("user") + '-' + k.getLong("monthofyear"), // key是 sscId、userGroup、userId与monthOfYear的组合
                        v -> v, // value是object
                        (e1, e2) -> e1.getLong("id") > e2.getLong("id") ? e1 : e2)) // 如果key相同，取id较大的一项
                .values()
                .stream()
                .sorted(Comparator.comparingLong(a -> a.getLong("monthofyear")))
                .collect(Collectors.toList());
        // After the merge by key the values come out of a HashMap, so the re-sort by month above
        // is what keeps each list in month order.
        userDailyWorkPeriodMap = new HashMap<>(16);
        // One builder is reused for both keys and day numbers. setLength(0) after each use stops
        // one value running into the next.
        StringBuilder sBuilder = new StringBuilder();
        sortedDistinctWorkPeriods.forEach(monthlyPeriod -> {
            long sscId = monthlyPeriod.getLong("sscid");
            long userGroup = monthlyPeriod.getLong("usergroup");
            long userId = monthlyPeriod.getLong("user");
            Long monthOfYear = monthlyPeriod.getLong("monthofyear");
            List<DailyWorkPeriod> monthlyWorkPeriod = SerializationUtils.fromJsonStringToList(monthlyPeriod.getString("monthlyworkperiod_tag"), DailyWorkPeriod.class);
            sBuilder.append(sscId);
            // Zero parts are left out so the key matches the one built in getDailyWorkPeriods.
            if (userGroup > 0) {
                sBuilder.append('-').append(userGroup);
            }
            if (userId > 0) {
                sBuilder.append('-').append(userId);
            }
            String mapKey = sBuilder.toString();
            sBuilder.setLength(0);
            // The list is created the first time a key is seen. Later months for the same key
            // append to it.
            if (!userDailyWorkPeriodMap.containsKey(mapKey)) {
                userDailyWorkPeriodMap.put(mapKey, new ArrayList<>(10));
            }
            monthlyWorkPeriod.forEach(dailyPeriod -> {
                int day = dailyPeriod.getDay();
                sBuilder.append(monthOfYear);
                // Day 5 is appended as "05" and day 12 as "12". The result is therefore the month
                // value followed by two day digits, which can be compared with the yyyyMMdd
                // integers in calWorkTime.
                if (dailyPeriod.getDay() < 10) {
                    sBuilder.append('0');
                }
                sBuilder.append(day);
                day = Integer.parseInt(sBuilder.toString());
                // The parsed object is changed in place, so every stored DailyWorkPeriod holds the
                // full day number and not the day of the month.
                dailyPeriod.setDay(day);
                userDailyWorkPeriodMap.get(mapKey).add(dailyPeriod);
                sBuilder.setLength(0);
            });
        });
    }

    /**
     * 计算工作日历中得时间
     *
     * @param receiveTime 单据接收日期
     * @param now         审核日期
     */
    public long calWorkTime(SimpleJob simpleJob, Date receiveTime, Date now) {
        //check param
        if (receiveTime == null || now == null || receiveTime.after(now)) {
            // A missing or reversed range returns 0 instead of throwing.
            log.error(ResManager.loadKDString("时间不符合。", "CalWorkDateUtil_0", "bos-ext-ssc"));
            return 0L;
        }
        List<DailyWorkPeriod> dailyWorkPeriods = getDailyWorkPeriods(simpleJob);
        // If no calendar exists for the job's key, the result is 0 minutes.
        if (dailyWorkPeriods == null || dailyWorkPeriods.isEmpty()) {
            log.info(ResManager.loadKDString("没有取到工作日历。", "CalWorkDateUtil_1", "bos-ext-ssc"));
            return 0;
        }
        //分解接收时间和当前时间的天 和 时分
        String startDate = DateUtil.format(receiveTime, "yyyyMMdd HHmm");
        // Each moment is split into a yyyyMMdd integer and an HHmm integer, so 9:05 becomes 905.
        // The time values are then compared directly with the stored period start and end values.
        int startDay = Integer.parseInt(startDate.split(" ")[0]);
        int startTime = Integer.parseInt(startDate.split(" ")[1]);
        String endDate = DateUtil.format(now, "yyyyMMdd HHmm");
        int endDay = Integer.parseInt(endDate.split(" ")[0]);
        int endTime = Integer.parseInt(endDate.split(" ")[1]);
        //统计有效工作时间
        long totalWorkMinutes = 0;
        // Days outside [startDay, endDay] are skipped. Days strictly between the two are counted
        // in full.
        for (DailyWorkPeriod dailyWorkPeriod : dailyWorkPeriods) {
            int day = dailyWorkPeriod.getDay();
            if (startDay <= day && day <= endDay) {
                // Works on a new list so that the removals made by the clip methods leave the
                // cached list untouched.
                List<Map<String, Integer>> workPeriodsBak = clonePeriod(dailyWorkPeriod.getWorkPeriods());
                if (workPeriodsBak.isEmpty()) {
                    continue;
                }
                // When start and end fall on the same day, both clips apply one after the other.
                // For example, with periods 900–1200 and 1300–1800, start 1030 and end 1500, the
                // result is 1030–1200 and 1300–1500.
                if (day == startDay) {
                    workPeriodsBak = getStartDayWorkPeriod(startTime, workPeriodsBak);
                }
                // null means the moment falls after the day's last period or before its first, so
                // this day adds nothing.
                if (workPeriodsBak == null) {
                    continue;
                }
                if (day == endDay) {
                    workPeriodsBak = getEndDayWorkPeriod(endTime, workPeriodsBak);
                }
                if (workPeriodsBak == null) {
                    continue;
                }
                // Adds each remaining period's minutes, worked out from its start and end values
                // by WorkCalendarTaskUtil.getMinutes.
                totalWorkMinutes += workPeriodsBak.stream().mapToInt(period -> WorkCalendarTaskUtil.getMinutes(period.get("start") + "", period.get("end") + "")).sum();
            }
        }
        return totalWorkMinutes;
    }

    /**
     * @description 获取人员对应的工作日历
     */
    public List<DailyWorkPeriod> getDailyWorkPeriods(SimpleJob simpleJob) {
        // Builds the same key format as iniCalendar. It returns null when no calendar was loaded
        // for that key.
        StringBuilder sBuilder = new StringBuilder();
        long sscId = simpleJob.getShareCenterId();
        long userGroup = simpleJob.getUserGroupId();
        long userId = simpleJob.getPersonId();
        sBuilder.append(sscId);
        if (userGroup > 0L) {
            sBuilder.append('-').append(userGroup);
        }
        if (userId > 0L) {
            sBuilder.append('-').append(userId);
        }
        return userDailyWorkPeriodMap.get(sBuilder.toString());
    }

    /**
     * @description 返回起始日期对应的工作时间段
     */
    public List<Map<String, Integer>> getStartDayWorkPeriod(int startTime, List<Map<String, Integer>> workPeriods) {
        // Sorts the caller's list in place by start. The list must not be empty, which calWorkTime
        // checks before calling.
        Collections.sort(workPeriods, new Comparator<Map<String, Integer>>() {
            public int compare(Map<String, Integer> o1, Map<String, Integer> o2) {
                return o1.get("start").compareTo(o2.get("start"));
            }
        });
        Map<String, Integer> firstPeriodsOfDay = workPeriods.get(0);
        Map<String, Integer> lastPeriodsOfDay = workPeriods.get(workPeriods.size() - 1);
        // A start after the day's last end leaves nothing to count, so null is returned.
        if (startTime > lastPeriodsOfDay.get("end")) {
            return null;
        }
        // A start before the first period keeps the whole day.
        if (startTime < firstPeriodsOfDay.get("start")) {
            return workPeriods;
        }
        int len = workPeriods.size();
        for (int i = 0; i < len; i++) {
            Map<String, Integer> period = workPeriods.get(i);
            int start = period.get("start");
            int end = period.get("end");
            // Periods that end before the start are removed, and i-- revisits the element that
            // moved into this slot. The period containing the start has its start raised. With
            // 900–1200 and 1300–1800 and a start of 1230, only 1300–1800 is left, unchanged.
            if (startTime > end) {
                workPeriods.remove(period);
                i--;
                len = workPeriods.size();
            } else if (startTime >= start) {
                workPeriods.get(i).put("start", startTime);
            }
        }
        return workPeriods;
    }

    /**
     * 返回结束日期对应的工作时间段
     */
    public List<Map<String, Integer>> getEndDayWorkPeriod(int endTime, List<Map<String, Integer>> workPeriods) {
        // Mirror of getStartDayWorkPeriod for the end moment. It also sorts in place and needs a
        // non-empty list.
        Collections.sort(workPeriods, new Comparator<Map<String, Integer>>() {
            public int compare(Map<String, Integer> o1, Map<String, Integer> o2) {
                return o1.get("start").compareTo(o2.get("start"));
            }
        });
        Map<String, Integer> firstPeriodsOfDay = workPeriods.get(0);
        Map<String, Integer> lastPeriodsOfDay = workPeriods.get(workPeriods.size() - 1);
        // An end before the first period leaves nothing to count.
        if (endTime < firstPeriodsOfDay.get("start")) {
            return null;
        }
        if (endTime > lastPeriodsOfDay.get("end")) {
            return workPeriods;
        }
        int len = workPeriods.size();
        for (int i = 0; i < len; i++) {
            Map<String, Integer> period = workPeriods.get(i);
            int start = period.get("start");
            int end = period.get("end");
            // Periods that start after the end are removed. The period containing the end has its
            // end lowered, so with 900–1200 and 1300–1800 and an end of 1100, only 900–1100 is
            // left.
            if (endTime < start) {
                workPeriods.remove(period);
                i--;
                len = workPeriods.size();
            } else if (endTime <= end) {
                workPeriods.get(i).put("end", endTime);
            }
        }
        return workPeriods;
    }

    /**
     * Builds a new list whose entries are the results of ObjectCloneUtil.cloneObject.
     */
    public List<Map<String, Integer>> clonePeriod(List<Map<String, Integer>> workPeriods) {
        List<Map<String, Integer>> workPeriodsBak = new ArrayList<>(10);
        workPeriods.forEach(period -> workPeriodsBak.add((Map<String, Integer>) ObjectCloneUtil.cloneObject(period)));
        return workPeriodsBak;
    }

}
