package com.elderex.sdk;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.dto.Interval;
import com.elderex.sdk.dto.Schedule;
import com.elderex.sdk.dto.Week;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import unnamed.Log;

/**
 * Opening schedule of one area, stored in table OpenInterval. The three day lists are plain
 * fields, not columns, so only the constructors fill them.
 */
@DatabaseTable(tableName = "OpenInterval")
public class ElderexOpenInterval implements Serializable {

    @DatabaseTable(tableName = "WeekDay")
    public static class ElderexTimeInWeek implements Serializable {

        public enum IntervalType {

            WEEK,

            BREAKS,

            SPECIFIC
        }

        /**
         * The hour and minute fields are not columns. They are derived from mOpenTime and
         * mCloseTime by computeHoursAndMinutes(), which every constructor calls.
         */
        private int openHours;
        private int closeHours;
        private int openMinutes;
        private int closeMinutes;

        /**
         * @return day of the week, 1 for sunday up to 7 for saturday
         */
        public int day() {
            // The name match ignores case, and index + 1 lines up with Calendar.SUNDAY (1) to
            // Calendar.SATURDAY (7). An unrecognised name yields 1, the same as Sunday.
            for (int i = 0; i < 7; i++) {
                if (mDay.equalsIgnoreCase(DAY_NAMES[i]))
                    return i + 1;
            }
            return 1;
        }

        public int openHour() {
            return openHours;
        }

        public int closeHour() {
            return closeHours;
        }

        public int openMinute() {
            return openMinutes;
        }

        public int closeMinute() {
            return closeMinutes;
        }

        /**
         * Order must stay Sunday first, or day() stops matching the Calendar day-of-week numbers.
         */
        private static final String[] DAY_NAMES = new String[] { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

        @DatabaseField(generatedId = true)
        protected transient long id;

        @DatabaseField(columnName = "day")
        private String mDay;

        @DatabaseField(foreign = true, columnName = "elderexOpenInterval", foreignAutoRefresh = true)
        protected transient ElderexOpenInterval mElderexOpenInterval;

        public final void setElderexOpenInterval(ElderexOpenInterval elderexOpenInterval) {
            this.mElderexOpenInterval = elderexOpenInterval;
        }

        @DatabaseField(columnName = "open_time")
        private int mOpenTime;

        @DatabaseField(columnName = "close_time")
        private int mCloseTime;

        @DatabaseField(columnName = "type")
        private IntervalType mIntervalType;

        /**
         * Date, seconds and milliseconds are today's current values. Only the hour and minute come
         * from the interval.
         */
        public Calendar getOpenTime(TimeZone timeZone) {
            Calendar date = Calendar.getInstance();
            date.set(Calendar.HOUR_OF_DAY, openHours);
            date.set(Calendar.MINUTE, openMinutes);
            if (timeZone != null)
                date.setTimeZone(timeZone);
            return date;
        }

        public Calendar getCloseTime(TimeZone timeZone) {
            Calendar date = Calendar.getInstance();
            date.set(Calendar.HOUR_OF_DAY, closeHours);
            date.set(Calendar.MINUTE, closeMinutes);
            if (timeZone != null)
                date.setTimeZone(timeZone);
            return date;
        }

        /**
         * Monday, 00:00 to 00:00, type WEEK.
         */
        public ElderexTimeInWeek() {
            mDay = "mon";
            mOpenTime = 0;
            mCloseTime = 0;
            mIntervalType = IntervalType.WEEK;
            this.computeHoursAndMinutes();
        }

        public ElderexTimeInWeek(Interval interval, String day, IntervalType type) {
            mDay = day;
            mOpenTime = interval.open;
            mCloseTime = interval.close;
            mIntervalType = type;
            this.computeHoursAndMinutes();
        }

        public ElderexTimeInWeek(String day, int start, int stop, IntervalType type) {
            mDay = day;
            mOpenTime = start;
            mCloseTime = stop;
            mIntervalType = type;
            this.computeHoursAndMinutes();
        }

        // Open and close times are stored as seconds since midnight
        private void computeHoursAndMinutes() {
            openHours = mOpenTime / 3600;
            // Worked example: 45900 s gives 45900 / 3600 = 12 hours and (45900 / 60) % 60 = 45
            // minutes. Leftover seconds are dropped.
            openMinutes = (mOpenTime / 60) % 60;
            closeHours = mCloseTime / 3600;
            closeMinutes = (mCloseTime / 60) % 60;
        }

        @Override
        public String toString() {
            return String.format("(%s (generated-id \"%s\") (day %s) (open-time %02d:%02d) (close-time %02d:%02d) (type %s))", getClass().getName(), id, day(),
                    openHour(), openMinute(),
                    closeHour(), closeMinute(),
                    mIntervalType);
        }
    }


    @DatabaseField(generatedId = true)
    protected transient long id;

    @DatabaseField(columnName = "areaRef")
    protected String mAreaRef;

    /**
     * Rows of WeekDay whose elderexOpenInterval column points at this row. They are loaded eagerly
     * with the parent.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<ElderexTimeInWeek> mTimeInWeekDb;

    private List<ElderexTimeInWeek> openingDaysList;
    private List<ElderexTimeInWeek> breakDaysList;
    private List<ElderexTimeInWeek> specificDaysList;


    /**
     * True when the date falls within an opening interval of its weekday and within none of its
     * breaks. A schedule without opening days is open all week.
     */
    public boolean isWithinOpenHours(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int seconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
        return (openingDaysList.isEmpty() || covers(openingDaysList, day, seconds)) && !covers(breakDaysList, day, seconds);
    }

    private static boolean covers(List<ElderexTimeInWeek> intervals, int day, int seconds) {
        for (ElderexTimeInWeek interval : intervals) {
            if (interval.day() == day && interval.mOpenTime <= seconds && seconds <= interval.mCloseTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opening days
     *
     * @return opening days, as a list of ElderexTimeInWeek objects. (Each one will contain
     *         the scheduled hours)
     */
    public List<ElderexTimeInWeek> openingDays() {
        return this.openingDaysList;
    }

    /**
     * Break days
     *
     * @return break days, as a list of ElderexTimeInWeek objects. (Each one will contain
     *         the scheduled hours)
     */
    public List<ElderexTimeInWeek> breakDays() {
        return this.breakDaysList;
    }

    /**
     * Specific days
     *
     * @return specific days, as a list of ElderexTimeInWeek objects. (Each one will contain
     *         the scheduled hours)
     */
    public List<ElderexTimeInWeek> specificDays() {
        return this.specificDaysList;
    }

    private void initLists() {
        this.openingDaysList = new ArrayList<ElderexTimeInWeek>();
        this.breakDaysList = new ArrayList<ElderexTimeInWeek>();
        this.specificDaysList = new ArrayList<ElderexTimeInWeek>();
    }

    /**
     * Default constructor (no areaRef, always up)
     */
    public ElderexOpenInterval() {
        this.initLists();
        ElderexOpenInterval.addDefaultIntervals(this.openingDaysList);
        mAreaRef = null;
    }

    /**
     * Constructor given area reference
     *
     * @param areaRef area reference, to be later linked to
     */
    public ElderexOpenInterval(String areaRef) {
        this.initLists();
        ElderexOpenInterval.addDefaultIntervals(this.openingDaysList);
        mAreaRef = areaRef;
    }

    /**
     * Constructor given opening, breaks, and specific days
     *
     * @param openingDays opening days, as a list of ElderexTimeInWeek objects containing times
     * @param breakDays break days, as a list of ElderexTimeInWeek objects containing times
     * @param specificDays specific days, as a list of ElderexTimeInWeek objects containing times
     */
    public ElderexOpenInterval(List<ElderexTimeInWeek> openingDays, List<ElderexTimeInWeek> breakDays, List<ElderexTimeInWeek> specificDays) {
        // The caller's lists are stored as given, so later changes made through either reference
        // are shared.
        this.openingDaysList = openingDays;
        this.breakDaysList = breakDays;
        this.specificDaysList = specificDays;
        mAreaRef = null;
    }

    /**
     * Constructor given schedule
     *
     * @param schedule schedule to convert to opening intervals
     */
    public ElderexOpenInterval(Schedule schedule) {
        this.initLists();
        // A null schedule leaves all three lists empty. Specific days are never filled by this
        // constructor.
        if (schedule != null) {
            ElderexOpenInterval.addIntervals(this.openingDaysList, schedule.week, ElderexTimeInWeek.IntervalType.WEEK);
            ElderexOpenInterval.addIntervals(this.breakDaysList, schedule.breaks, ElderexTimeInWeek.IntervalType.BREAKS);
        }
        mAreaRef = null;
    }

    private static Interval getInterval(Week week, String attributeName) {
        try {
            // Reads the public field named after the day, e.g. "mon". A missing or inaccessible
            // field is logged and gives null, so that day is skipped.
            return (Interval)week.getClass().getField(attributeName).get(week);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.error("ElderexOpenInterval", String.format("(getWeekDay (error %s))", e));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            Log.error("ElderexOpenInterval", String.format("(getWeekDay (error %s))", e));
        }
        return null;
    }

    private static void addIntervals(List<ElderexTimeInWeek> dayList, Week week, ElderexTimeInWeek.IntervalType type) {
        // The list is built Monday first. Days whose interval is null get no entry.
        for (String day : new String[] { "mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
            Interval interval = getInterval(week, day);
            if (interval != null) {
                ElderexTimeInWeek timeInWeek = new ElderexTimeInWeek(interval, day, type);
                dayList.add(timeInWeek);
            }
        }
    }

    private static void addDefaultIntervals(List<ElderexTimeInWeek> dayList) {
        for (String day : new String[] { "mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
            // 3600 * 24 - 1 = 86399 s, which computeHoursAndMinutes turns into 23:59.
            dayList.add(new ElderexTimeInWeek(day, 0, 3600*24 - 1, ElderexTimeInWeek.IntervalType.WEEK));
        }
    }


    @Override
    public String toString() {
        return String.format("(%s (generated-id \"%s\") (area-ref %s) (opening-days %s) (break-days %s) (specific-days %s))", getClass().getName(), id, mAreaRef, openingDays(), breakDays(), specificDays());
    }
}
