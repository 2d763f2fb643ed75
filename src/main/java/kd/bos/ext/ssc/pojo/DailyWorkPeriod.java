/*
 * One calendar day as it is parsed from JSON such as
 * {"day":15,"workPeriods":[{"start":900,"end":1200}]}.
 */
package kd.bos.ext.ssc.pojo;

import java.util.List;
import java.util.Map;

/**
 * 工作日历中一天的工作时间段，时间段为 start/end（hhmm）
 */
public class DailyWorkPeriod {

    private int day;

    /**
     * Each map has the keys start and end, holding hhmm integers.
     */
    private List<Map<String, Integer>> workPeriods;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public List<Map<String, Integer>> getWorkPeriods() {
        return workPeriods;
    }

    public void setWorkPeriods(List<Map<String, Integer>> workPeriods) {
        this.workPeriods = workPeriods;
    }
}
