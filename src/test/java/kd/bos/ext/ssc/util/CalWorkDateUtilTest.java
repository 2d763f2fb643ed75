/*
 * Checks the working-minute count over a service centre's monthly work calendar, stored as JSON
 * day rows at centre, user-group and user level. It also covers the helpers that turn HHmm strings
 * into minutes and a date range into yyyyMM month keys. setUp resets the fixture and inserts four
 * December rows for centre 61. minutes builds a utility for the whole month at one level and asks
 * it for the work time between the received and now moments.
 */
package kd.bos.ext.ssc.util;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.ext.ssc.Fixture;
import kd.bos.orm.ORM;
import kd.bos.ext.ssc.pojo.SimpleJob;

public class CalWorkDateUtilTest {

    /**
     * Each day has two periods, 09:00 to 12:00 and 13:30 to 18:00, giving 180 + 270 = 450 minutes.
     */
    private static final String DAY = "{'day':%d,'workPeriods':[{'start':900,'end':1200},{'start':1330,'end':1800}]}";

    @Before
    public void setUp() {
        Fixture.reset();
        // the newest row (id 5) of December wins over the older one (id 3) saved after it
        ORM.insert("ssc_userworkperiod", "id", 5L, "sscid", 61L, "usergroup", 0L, "user", 0L, "monthofyear", 202612L,
            "monthlyworkperiod_tag", "[" + String.format(DAY, 14) + "," + String.format(DAY, 15) + "," + String.format(DAY, 16) + "]");
        ORM.insert("ssc_userworkperiod", "id", 3L, "sscid", 61L, "usergroup", 0L, "user", 0L, "monthofyear", 202612L,
            "monthlyworkperiod_tag", "[{'day':15,'workPeriods':[{'start':900,'end':1000}]}]");
        // Group 2 without a user works 09:00 to 10:00 on the 15th (60 minutes); user 3 of that
        // group works 10:00 to 10:30 (30 minutes).
        ORM.insert("ssc_userworkperiod", "id", 7L, "sscid", 61L, "usergroup", 2L, "user", 0L, "monthofyear", 202612L,
            "monthlyworkperiod_tag", "[{'day':15,'workPeriods':[{'start':900,'end':1000}]}]");
        ORM.insert("ssc_userworkperiod", "id", 8L, "sscid", 61L, "usergroup", 2L, "user", 3L, "monthofyear", 202612L,
            "monthlyworkperiod_tag", "[{'day':15,'workPeriods':[{'start':1000,'end':1030}]}]");
    }

    private static Date at(String time) throws ParseException {
        // Only day and time are passed in, and the month prefix is fixed to the month of the
        // inserted rows.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-" + time);
    }

    private static long minutes(String type, SimpleJob job, String received, String now) throws ParseException {
        return CalWorkDateUtil.getInstance(61L, at("01 00:00"), at("31 00:00"), type).calWorkTime(job, at(received), at(now));
    }

    @Test
    public void workingMinutesInTheCalendarOfEachLevel() throws ParseException {
        SimpleJob ssc = new SimpleJob(61L, 0L, 0L);
        // 14th from 10:00: 120 + 270, 15th: 180 + 270, 16th until 15:00: 180 + 90
        assertEquals(1110L, minutes("ssc", ssc, "14 10:00", "16 15:00"));
        // The 08:00 to 20:00 window covers the whole group period, so the result is its full 60
        // minutes.
        assertEquals(60L, minutes("group", new SimpleJob(61L, 2L, 0L), "15 08:00", "15 20:00"));
        assertEquals(30L, minutes("user", new SimpleJob(61L, 2L, 3L), "15 08:00", "15 20:00"));
    }

    @Test
    public void startAndEndDaysAreTrimmed() throws ParseException {
        SimpleJob ssc = new SimpleJob(61L, 0L, 0L);
        // Received at 12:30, the morning period is over, leaving 13:30 to 18:00 = 270, then 450
        // for the full 15th.
        assertEquals(270L + 450L, minutes("ssc", ssc, "14 12:30", "15 23:00"));
        // Received after 18:00, nothing counts on the 14th.
        assertEquals(450L, minutes("ssc", ssc, "14 19:00", "15 23:00"));
        // Now at 12:30 on the 16th keeps the full morning of 180 and none of the afternoon.
        assertEquals(450L + 180L, minutes("ssc", ssc, "15 07:00", "16 12:30"));
        assertEquals(450L, minutes("ssc", ssc, "15 07:00", "16 08:00"));
        // On the 15th from 10:00 to 15:00: 120 in the morning plus 13:30 to 15:00 = 90, so 210.
        CalWorkDateUtil util = CalWorkDateUtil.getInstance(61L, at("01 00:00"), at("31 00:00"), "ssc");
        // same day twice: the trimming works on a copy, never on the calendar
        assertEquals(210L, util.calWorkTime(ssc, at("15 10:00"), at("15 15:00")));
        assertEquals(210L, util.calWorkTime(ssc, at("15 10:00"), at("15 15:00")));
        // Now before received yields 0 rather than a negative count.
        assertEquals(0L, util.calWorkTime(ssc, at("15 15:00"), at("15 10:00")));
        // Group 9 and centre 62 have no calendar rows, so both count 0.
        assertEquals(0L, util.calWorkTime(new SimpleJob(61L, 9L, 0L), at("15 10:00"), at("15 15:00")));
        assertEquals(0L, minutes("ssc", new SimpleJob(62L, 0L, 0L), "15 10:00", "15 15:00"));
    }

    @Test
    public void calendarArithmetic() throws ParseException {
        // "900" without a leading zero still reads as 09:00, giving 120 minutes to 11:00.
        assertEquals(120, WorkCalendarTaskUtil.getMinutes("900", "1100"));
        assertEquals(45, WorkCalendarTaskUtil.getMinutes("0930", "1015"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Both ends count, so a range across the year end yields three month keys, and a single
        // month yields one.
        assertEquals(Arrays.asList(202611L, 202612L, 202701L),
            WorkCalendarTaskUtil.getMonthOfYear(format.parse("2026-11-20"), format.parse("2027-01-05")));
        assertEquals(Collections.singletonList(202612L),
            WorkCalendarTaskUtil.getMonthOfYear(format.parse("2026-12-01"), format.parse("2026-12-31")));
    }
}
