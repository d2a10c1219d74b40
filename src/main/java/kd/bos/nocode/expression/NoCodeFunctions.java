/*
 * Static functions that formulas call by name. Each one returns null (LEN returns 0, CONCAT skips
 * the part) when its number, text or date input is null. Date functions convert through the
 * server's default time zone, so they use its local calendar.
 */
package kd.bos.nocode.expression;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.Date;

/**
 * 无代码公式函数: the functions a formula may call, those of the no-code function catalog (FuncUtil) and the date
 * functions of FuncUtil.DATETIME_FUNCTIONS. An empty number or date gives null, empty text ""; a unit is "y", "m" or
 * "d".
 */
public class NoCodeFunctions {

    private NoCodeFunctions() {
    }

    public static BigDecimal ROUND(Object x, Number places) {
        // The value goes through toString, so a Double 0.1 stays 0.1, not its binary expansion;
        // ROUND(2.345, 2) gives 2.35 by HALF_UP. Non-numeric text throws NumberFormatException.
        return x == null ? null : new BigDecimal(x.toString()).setScale(places.intValue(), RoundingMode.HALF_UP);
    }

    public static BigDecimal ABS(Object x) {
        return x == null ? null : new BigDecimal(x.toString()).abs();
    }

    public static String CONCAT(Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            // Null parts add nothing: CONCAT("a", null, 1) gives "a1".
            text.append(part == null ? "" : part);
        }
        return text.toString();
    }

    public static int LEN(Object s) {
        // Counts UTF-16 chars of the value's text, so a number's digits are counted too.
        return s == null ? 0 : s.toString().length();
    }

    public static Integer YEAR(Date date) {
        return date == null ? null : toDateTime(date).getYear();
    }

    public static Integer MONTH(Date date) {
        return date == null ? null : toDateTime(date).getMonthValue();
    }

    public static Integer DAY(Date date) {
        return date == null ? null : toDateTime(date).getDayOfMonth();
    }

    public static Integer QUARTER(Date date) {
        // Month 8 gives (8 - 1) / 3 + 1 = 3, with integer division.
        return date == null ? null : (toDateTime(date).getMonthValue() - 1) / 3 + 1;
    }

    /**
     * Weeks start on Monday; the week holding 1 January is week 1.
     */
    public static Integer WEEK(Date date) {
        return date == null ? null : toDateTime(date).get(WeekFields.of(DayOfWeek.MONDAY, 1).weekOfYear());
    }

    public static Date DATE(Number year, Number month, Number day) {
        // The date is at local midnight; a month of 13 or a day past the month's end throws
        // DateTimeException.
        return toDate(LocalDateTime.of(year.intValue(), month.intValue(), day.intValue(), 0, 0));
    }

    public static Date TO_DATE(String text) throws ParseException {
        return TO_DATE(text, "yyyy-MM-dd");
    }

    public static Date TO_DATE(String text, String pattern) throws ParseException {
        // A new formatter is made on each call because SimpleDateFormat keeps state. Its default
        // lenient parsing may accept text that only partly matches the pattern.
        return text == null ? null : new SimpleDateFormat(pattern).parse(text);
    }

    public static String TO_CHAR(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date DATEADD(Date date, Number n, String unit) {
        // A month step is clamped to the month's end: adding 1 "m" to the 31st of a month followed
        // by a 30-day month gives the 30th.
        return date == null ? null : toDate(toDateTime(date).plus(n.longValue(), toUnit(unit)));
    }

    /**
     * Whole units from start to end, by calendar date.
     */
    public static Long DATEDIF(Date start, Date end, String unit) {
        // Only the calendar dates are compared, so the time of day is ignored. An end before the
        // start gives a negative count.
        return start == null || end == null ? null : toUnit(unit).between(toDateTime(start).toLocalDate(), toDateTime(end).toLocalDate());
    }

    private static ChronoUnit toUnit(String unit) {
        // Matching ignores case, so "Y" works; any other unit throws IllegalArgumentException.
        switch (unit.toLowerCase()) {
            case "y":
                return ChronoUnit.YEARS;
            case "m":
                return ChronoUnit.MONTHS;
            case "d":
                return ChronoUnit.DAYS;
            default:
                throw new IllegalArgumentException("unit: " + unit);
        }
    }

    private static LocalDateTime toDateTime(Date date) {
        // Results depend on the server's default zone.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    private static Date toDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
