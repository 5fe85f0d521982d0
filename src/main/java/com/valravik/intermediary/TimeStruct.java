package com.valravik.intermediary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date-time in which each field from year down to millisecond may be absent. The *Set flags
 * record which fields are present, and the factories and addMillis rebuild isoText from them. A
 * zone is either a fixed offset (offsetSet) or the system default (defaultZone); each path that
 * sets one leaves the other false.
 */
public class TimeStruct implements Parcelable {
    private String isoText = null;
    private Calendar calendar;
    private boolean yearSet = false;
    private boolean monthSet = false;
    private boolean daySet = false;
    private boolean hourSet = false;
    private boolean minuteSet = false;
    private boolean secondSet = false;
    private boolean millisSet = false;
    private boolean offsetSet = false;
    private boolean defaultZone = false;
    private boolean negativeZero = false;

    /**
     * Non-leap lengths indexed by month - 1. fromIsoString adds the 29th of February itself.
     */
    private static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private TimeStruct() {
        // Cleared so that fields which are never set do not carry the current date or time.
        calendar = Calendar.getInstance();
        calendar.clear();
    }

    /**
     * Build a TimeStruct from the NTP standard.  Note that this is NOT an ISO8601-like
     * calendar concept
     * @param pastEpochSeconds seconds message timestamp
     * @param fraction fraction of a second message timestamp in fractional bits (i.e. 1/65536th of a second)
     * @param offsetMinutes some number of minutes from UTC
     * @return a valid TimeStruct with a fixed-offset TimeZone
     */
    public static TimeStruct fromNtp(long pastEpochSeconds, long fraction, int offsetMinutes) {
        Calendar cal = Calendar.getInstance();
        cal.clear();

        // NTP seconds count from 1900; the fraction is rounded to milliseconds
        long ntpOffset = 2208988800L;
        // Rounds to the nearest millisecond, since 1 << 15 is half a unit of 1/65536. For fraction
        // 100, (100000 + 32768) / 65536 = 2 ms, where truncation would give 1.
        long ms = (fraction * 1000) + (1 << 15);
        ms/=1<<16;
        ms+=(pastEpochSeconds - ntpOffset - 60*offsetMinutes)*1000;
        cal.setTimeInMillis(ms);

        cal.getTimeZone().setRawOffset(60000*offsetMinutes);

        int offsetHours = offsetMinutes / 60;
        int minutes = offsetMinutes % 60;
        // For -330 minutes, offsetHours is -5 and minutes is -30. These are written as "-05" plus
        // "30", giving GMT-0530.
        String offsetString = (offsetHours < 0) ?
                String.format(Locale.US, "%03d", offsetHours) + (String.format(Locale.US, "%02d", (-minutes))) :
                "+" + (String.format(Locale.US, "%02d", offsetHours) + (String.format(Locale.US, "%02d", minutes)));

        // The ID must contain "GMT" for fromCalendar to accept the calendar and take its raw
        // offset as a fixed zone.
        cal.getTimeZone().setID(("GMT" + offsetString));

        return fromCalendar(cal);
    }

    /**
     * Expects the year as two little-endian bytes at 0 and 1, then month, day, hour, minute and
     * second in bytes 2 to 6. With subseconds, byte 8 holds a count of 1/256 s; byte 7 is not
     * read. The text goes through parseIso, so the same range checks apply.
     */
    private static TimeStruct fromBtleBytes(byte[] bytes, boolean hasSubseconds) {
        // Little-endian two-byte year
        int year = (bytes[0] &0xFF) + ((bytes[1] << 8) & 0xFF00);
        StringBuilder sbCalendar = new StringBuilder(String.format(Locale.US, "%04d", year));
        for (int i = 2; i < 7; i++) {
            // Writes the separators parseIso expects: '-' before month and day, 'T' before the
            // hour and ':' before minute and second.
            sbCalendar.append(i < 4 ? "-" : (i == 4 ? "T" : ":")).append(String.format(Locale.US, "%02d", bytes[i] & 0xFF));
        }
        if (hasSubseconds) {
            // Converts 1/256 s to rounded milliseconds. Adding 1000 and dropping the first digit
            // pads the result to three digits. Byte 1 gives 1128 >> 8 = 4, then "1004", then
            // "004". Byte 255 gives at most 996, so no fourth digit appears.
            int sigBits = 1000 * (bytes[8] &0xFF) + 0x80;
            sigBits >>= 8;
            sigBits += 1000;
            String subString = String.valueOf(sigBits).substring(1);
            sbCalendar.append(".").append(subString);
        }
        return parseIso(sbCalendar.toString());
    }

    /**
     * Build from a Bluetooth LE buffer of 7 bytes, or 10 bytes with subseconds.
     * @param bytes the bytes
     * @return a TimeStruct built from the bytes
     */
    public static TimeStruct fromBtle(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("BTLE input array is null");
        }
        // Only lengths 7 and 10 are accepted, and the length alone decides whether byte 8 is read.
        boolean hasSubseconds = bytes.length == 10;
        if (!hasSubseconds && bytes.length != 7) {
            throw new IllegalArgumentException("BTLE input array is of incorrect length");
        }

        // A month or day of zero is taken as 1
        if (bytes[2] == 0) {
            // This writes into the caller's array.
            bytes[2] = 1;
        }
        if (bytes[3] == 0) {
            bytes[3] = 1;
        }
        return fromBtleBytes(bytes, hasSubseconds);
    }

    /**
     * Unlike fromBtle, the caller chooses whether subseconds are read, and longer arrays are
     * accepted with the extra bytes ignored. A zero month or day is also written back into the
     * caller's array.
     */
    public static TimeStruct fromBtleChecked(byte[] bytes, boolean hasSubseconds) {
        if (bytes == null || (!hasSubseconds && bytes.length < 7) ||
                (hasSubseconds && bytes.length < 10)) {
            throw new IllegalArgumentException("BTLE input array is null or of insufficient length");
        }

        // A month or day of zero is taken as 1
        if (bytes[2] == 0) {
            bytes[2] = 1;
        }
        if (bytes[3] == 0) {
            bytes[3] = 1;
        }
        return fromBtleBytes(bytes, hasSubseconds);
    }

    public static TimeStruct fromCalendar(Calendar cal) {
        if (cal == null)  {
            throw new IllegalArgumentException("Input Calendar object is null");
        }
        // Only a zone whose ID contains "GMT", or the system default zone, can be expressed.
        // isoText carries either a raw offset or the default zone's offset at that moment.
        if (!cal.getTimeZone().getID().contains("GMT") &&
                !cal.getTimeZone().getID().equals(TimeZone.getDefault().getID()))  {
            throw new IllegalArgumentException("Calendar object can only support the System default" +
                    "TimeZone or a fixed time zone indicated by a GMT ID");
        }

        TimeStruct tr = new TimeStruct();
        // Cloned so that later changes to the caller's calendar do not reach this object.
        tr.calendar = (Calendar) cal.clone();
        tr.calendar.setTimeZone(cal.getTimeZone());
        // A calendar whose time was set as a moment, such as one from Calendar.getInstance(),
        // reports all of these fields as set. One built with set() reports only the fields given.
        tr.yearSet = cal.isSet(Calendar.YEAR);
        tr.monthSet = cal.isSet(Calendar.MONTH);
        tr.daySet = cal.isSet(Calendar.DATE);
        tr.hourSet = cal.isSet(Calendar.HOUR_OF_DAY);
        tr.minuteSet = cal.isSet(Calendar.MINUTE);
        tr.secondSet = cal.isSet(Calendar.SECOND);
        tr.millisSet = cal.isSet(Calendar.MILLISECOND);

        if (cal.getTimeZone().getID().contains("GMT")) {
            // A GMT zone becomes a fixed offset taken from its raw offset, which also clears
            // defaultZone.
            tr.setOffsetMinutes(cal.getTimeZone().getRawOffset() / (60 * 1000));
        } else {
            // The default zone is flagged only when there is a time, because formatIso writes a
            // zone only after an hour.
            tr.defaultZone = tr.hourSet;
        }
        tr.isoText = formatIso(tr);
        return tr;
    }

    /**
     * Parses an ISO8601-like string without separators: YYYYMMDDhhmmss.fff followed by an optional +hhmm or -hhmm
     * @param iso_8601 the string without separators
     * @return the TimeStruct object
     */
    public static TimeStruct fromIsoString(String iso_8601) {
        if (iso_8601 == null || iso_8601.length() < 4) {
            throw new IllegalArgumentException("The input string was null or of insufficient length");
        }
        try {
            TimeStruct tr = new TimeStruct();

            // No separators are left in the input, so the first '-' is taken as the zone sign, and
            // the first '+' only when there is no '-'.
            int offsetHoursStart = iso_8601.indexOf("-");
            {
                int ssIdx = iso_8601.indexOf("+");
                offsetHoursStart = offsetHoursStart != -1 ? offsetHoursStart : ssIdx;
            }

            String offsetZoneTime = offsetHoursStart != -1 ?
                    iso_8601.substring(offsetHoursStart) : null;
            int item = Integer.parseInt(iso_8601.substring(0, 4));
            // Integer.parseInt("-0000") is 0, the same as +0000. This flag is what keeps the '-'
            // when formatIso writes the offset back.
            if (iso_8601.contains("-0000")) {
                tr.negativeZero = true;
            }
            tr.setYear(item);
            if (iso_8601.length() >= 6) {
                int month = Integer.parseInt(iso_8601.substring(4,6));
                if (month < 1 || month > 12) {
                    throw new IllegalArgumentException("Month ranges from 1 to 12");
                }
                tr.setMonth(month);
                int daysInMonth = DAYS_IN_MONTH[month - 1];
                int milli = -1;
                if (iso_8601.length() >= 8) {
                    int day = Integer.parseInt(iso_8601.substring(6,8));
                    // Every year divisible by four is taken as a leap year
                    if (day < 1 || day > ((month == 2 && (item & 3) == 0) ? daysInMonth + 1 : daysInMonth)) {
                        throw new IllegalArgumentException("Day must range from 1 to maximum number of days in that month");
                    }
                    tr.setDay(day);
                    // A date without a time ends here, so no zone is read and defaultZone stays
                    // false.
                    if (iso_8601.length() < 10) {
                        tr.isoText = formatIso(tr);
                        return tr;
                    }
                    item = Integer.parseInt(iso_8601.substring(8,10));
                    if (item < 0 || item > 23) {
                        throw new IllegalArgumentException("Hours must range from 1 to 23");
                    }
                    tr.setHour(item);
                    if (iso_8601.length() >= 12) {
                        String ms = iso_8601.substring(10,12);
                        // A zone sign here means the string ended at the previous field. The
                        // remaining fields stay unset, and the sign is handled as the zone below.
                        if (!ms.contains("+") && !ms.contains("-")) {
                            item = Integer.parseInt(iso_8601.substring(10,12));
                            if (item < 0 || item > 59) {
                                throw new IllegalArgumentException("Minutes must range from 0 to 59");
                            }
                            tr.setMinute(item);
                            if (iso_8601.length() >= 14) {
                                ms = iso_8601.substring(12,14);
                                if (!ms.contains("+") && !ms.contains("-")) {
                                    item = Integer.parseInt(iso_8601.substring(12,14));
                                    if (item < 0 || item > 59) {
                                        throw new IllegalArgumentException("Seconds must range from 0 to 59");
                                    }
                                    tr.setSecond(item);
                                    // Check for subseconds in msecs
                                    // Must start with a ".", but is it subseconds or a time zone
                                    if (iso_8601.length() > 15 && iso_8601.charAt(14) == '.') {
                                        // Digits run up to the zone sign or the end and are scaled
                                        // to milliseconds: ".5" gives 500 and ".25" gives 250.
                                        // More than three digits are not scaled down, and
                                        // setMillis ignores a value of 1000 or more.
                                        int subsecondLength = offsetHoursStart == -1 ? iso_8601.length() - 15 : offsetHoursStart - 15;
                                        milli = Integer.parseInt(iso_8601.substring(15, subsecondLength + 15));
                                        for (int i = subsecondLength; i < 3; i++) {
                                            milli *= 10;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Finally, what about our optional time zone?
                // It must be exactly +HHMM or -HHMM
                // If the hours are set, and the offset string is null, we assume the default
                // time zone.
                if ((offsetZoneTime != null) && (offsetZoneTime.length() == 5)) {
                    // Only the sign of this parse is used; hours and minutes are read unsigned.
                    // For "-0530", sign is -530 and the offset is -(5 * 60 + 30) = -330.
                    int sign = Integer.parseInt(offsetZoneTime);
                    String hrOffset = offsetZoneTime.substring(1, 3);
                    String minOffset = offsetZoneTime.substring(3);
                    item = Integer.parseInt(hrOffset) * 60;
                    if (item < 0) {
                        item -= Integer.parseInt(minOffset);
                    } else {
                        item += Integer.parseInt(minOffset);
                    }
                    tr.setOffsetMinutes((sign < 0) ? -item : item);
                } else {
                    // Without a zone, a value that has an hour is taken as local time. A zone of
                    // any length other than five characters is rejected.
                    if ((offsetZoneTime == null) && tr.hourSet) {
                        tr.defaultZone = true;
                    } else if (offsetZoneTime != null) {
                        throw new IllegalArgumentException("Time zone " + offsetZoneTime + " badly formatted");
                    }
                }
                // Finally, set the milliseconds if there were some that were found.
                if (milli != -1) {
                    tr.setMillis(milli);
                }
            } else {
                tr.setYear(item);
            }
            tr.isoText = formatIso(tr);
            return tr;
        } catch (NumberFormatException nfe) {
            // Non-numeric digits surface as IllegalArgumentException, like every other parse
            // failure.
            throw new IllegalArgumentException("The input calendar digits were not numbers");
        }
    }

    /**
     * Splits a moment into fields by integer arithmetic. isoText is written directly, not through
     * formatIso, and always includes milliseconds.
     */
    private static TimeStruct fromMillisFields(long utcMillis, int offsetInMinutes, boolean useLocal) {
        TimeStruct towerDate = new TimeStruct();
        // Shifts the moment to wall time at the offset, so the fields below are local values, not
        // UTC.
        utcMillis+=offsetInMinutes*60000L;
        // For a wall time before 1970 these remainders can be negative. The setters ignore
        // negative values, leaving those fields unset.
        int millis = (int) (utcMillis % 1000);
        towerDate.setMillis(millis);
        utcMillis/=1000;// Seconds
        int seconds = (int) (utcMillis % 60);
        towerDate.setSecond(seconds);
        utcMillis/=60;// Minutes
        int minutes = (int) (utcMillis % 60);
        towerDate.setMinute(minutes);
        utcMillis/=60;// Hours
        int hours = (int) (utcMillis % 24);
        towerDate.setHour(hours);
        utcMillis/=24;// Days
        // Converts days since 1970-01-01 into a Gregorian year, month and day. For day 0: a = 15,
        // b = 2442125, c = 6685, d = 429, e = 14 and f = 1. Since e > 13, the result is year 1970,
        // month 1, day 1.
        long a = (4 * utcMillis + 102032)/146097 + 15;
        long b = utcMillis + 2442113 + a - (a/4);
        long c = (20 * b - 2442) / 7305;
        long d = b - 365*c - (c/4);
        long e = d * 1000 / 30601;
        long f = d - 30*e -(601*e/1000);

        // January and February are counted as months 13 and 14 of the previous year
        long j = 0, g = 0;
        if (e <= 13) {
            g = c - 4716;
            j = e - 1;
        } else {
            g = c - 4715;
            j = e - 13;
        }

        long h = j;
        long i = g;
        towerDate.setYear((int) i);
        towerDate.setMonth((int) j);
        towerDate.setDay((int) f);

        towerDate.defaultZone = useLocal;
        // The fields are wall time at offsetInMinutes, so getMillis gives utcMillis back only with
        // a zone of that offset. In the local case, the calendar keeps the default zone the offset
        // came from.
        if (!useLocal) {
            towerDate.setOffsetMinutes(offsetInMinutes);
        }
        // For -330 this gives "-05" and ":30". For -30, offsetHours is 0, and the "-00" branch
        // keeps the sign.
        int offsetHours = offsetInMinutes / 60;
        int offsetMinutes = offsetInMinutes % 60;
        String timeZoneId;
        if (offsetInMinutes < 0) {
            timeZoneId =
                    (offsetHours < 0) ? String.format(Locale.US, "%03d", offsetHours) :
                            String.format(Locale.US, "-%02d", (offsetHours));
            offsetMinutes = -offsetMinutes;
        } else {
            timeZoneId = ("+" + String.format(Locale.US, "%02d", (offsetHours)));
        }
        // The year is not zero-padded here, unlike in formatIso.
        towerDate.isoText =
                i + "-" + String.format(Locale.US, "%02d", h) + "-" +  String.format(Locale.US, "%02d", towerDate.getDay()) + "T" +
                        String.format(Locale.US, "%02d", towerDate.getHour()) + ":" + String.format(Locale.US, "%02d", towerDate.getMinute()) + ":" +
                        String.format(Locale.US, "%02d", towerDate.getSecond()) + "." +
                        String.format(Locale.US, "%03d", towerDate.getMillisecond());
        // This six-character ±hh:mm suffix is what getIsoText drops for the default zone.
        if (towerDate.isHourSet()) {
            towerDate.isoText+=(timeZoneId + ":" + String.format(Locale.US, "%02d", offsetMinutes));
        }

        return towerDate;
    }

    /**
     * Create a TimeStruct given the milliseconds past epoch and a fixed offset.
     * @param utcMillis the long epoch milliseconds from a Calendar.getTimeInMillis()
     * @param offsetInMinutes number of minutes east of Greenwich Mean Time, may be negative
     * @return an offset TimeStruct with the calendar set up accordingly, ISO strings are set
     */
    public static TimeStruct fromMillisAtOffset(long utcMillis, int offsetInMinutes) {
        return fromMillisFields(utcMillis, offsetInMinutes, false);
    }
    /**
     * Create a TimeStruct representing a local date and time, using the offset of the default time zone
     * at that moment.
     * @param utcMillis the epoch milliseconds
     * @return a TimeStruct flagged as being in the default time zone
     */
    public static TimeStruct fromMillisLocal(long utcMillis) {
        TimeZone tz = TimeZone.getDefault();
        // The default zone's offset at this moment, including any daylight saving shift.
        int offset = tz.getOffset(utcMillis);
        offset/=60*1000;
        return fromMillisFields(utcMillis, offset, true);
    }

    /**
     * A method for quickly building a TimeStruct from an ISO8601-like string.
     * @param iso_8601 the textual ISO8601 format: [YYYY]-[MM]-[DD]T[hh]:[mm]:[ss].[fr][+|-][hh]:[mm]
     * @return the TimeStruct built from the calendar string
     * @throws IllegalArgumentException if the string cannot be parsed
     */
    public static TimeStruct parseIso(String iso_8601) {
        if (iso_8601 == null || iso_8601.length() < 4) {
            throw new IllegalArgumentException("The input string was null or of insufficient length");
        }
        String normalized = normalizeIsoString(iso_8601);
        return fromIsoString(normalized);
    }

    private int combineHash(int a, int b) {
        return 37 * a + b;
    }

    /**
     * method to return the current time
     * @return a complete TimeStruct describing this moment, where possible
     */
    public static TimeStruct now() {
        return TimeStruct.fromCalendar(Calendar.getInstance());
    }

    /**
     * Removes the '-', 'T' and ':' separators, keeping a '-' zone sign found after position 13
     * @param iso_8601 the ISO8601-like string
     * @return the string without separators, or null
     */
    private static String normalizeIsoString(String iso_8601) {
        String normalized = null;
        if (iso_8601 != null) {
            // Search for the final '-' of a time zone
            // Only if it is after position 13 (dashes and Ts before then don't count)
            if (iso_8601.length() > 15) {
                int tz = iso_8601.lastIndexOf("-");
                if (tz >= 13) {
                    iso_8601 = iso_8601.substring(0, tz) + "X" + iso_8601.substring(tz + 1);
                }
            }
            normalized = iso_8601.replace("-", "")
                    .replace("T", "")
                    .replace(":", "")
                    .replace("X", "-");
        }
        return normalized;
    }

    /**
     * If the object is valid, provide a calendar style string
     * @param tr the TimeStruct
     * @return a valid string or null
     */
    private static String formatIso(TimeStruct tr) {
        if (tr == null || !tr.isYearSet()) {
            return null;
        }
        String isoStr = String.format(Locale.US, "%04d", tr.getYear());
        // Each field is written only under the one above it, so a set minute without an hour is
        // left out.
        if (tr.isMonthSet()) {
            isoStr+=("-" + String.format(Locale.US, "%02d", tr.getMonth()));
            if (tr.isDaySet()) {
                isoStr+=("-" + String.format(Locale.US, "%02d", tr.getDay()));
                if (tr.isHourSet()) {
                    isoStr+=("T" + String.format(Locale.US, "%02d", tr.getHour()));
                    if (tr.isMinuteSet()) {
                        isoStr+=(":" + String.format(Locale.US, "%02d", tr.getMinute()));
                        if (tr.isSecondSet()) {
                            isoStr+=(":" + String.format(Locale.US, "%02d", tr.getSecond()));
                            if (tr.isMillisSet()) {
                                isoStr+=("." + String.format(Locale.US, "%03d", tr.getMillisecond()));
                            }
                        }
                    }

                    // A zone is written only after an hour.
                    if (tr.isOffsetSet() || tr.isDefaultZone()) {
                        int offsetHours = 0, minutes = 0;
                        // The default zone uses its offset at this moment, so daylight saving
                        // shows; a fixed zone uses its raw offset.
                        if (tr.isDefaultZone()) {
                            offsetHours = tr.getOffsetMinutes() / 60;
                            minutes = tr.getOffsetMinutes() % 60;

                        } else if (tr.isOffsetSet()) {
                            offsetHours =
                                    tr.calendar.getTimeZone().getRawOffset() / (60*1000);
                            minutes = offsetHours % 60;
                            offsetHours = offsetHours/60;
                        }

                        String timeZoneId;
                        if (offsetHours < 0) {
                            timeZoneId = String.format(Locale.US, "%03d", offsetHours) +
                                    (":" + String.format(Locale.US, "%02d", (-minutes)));
                            isoStr+=timeZoneId;
                        } else {
                            // For offsets from -59 to -1 minutes, offsetHours is 0, so the sign
                            // comes from minutes: -30 gives "-00:30".
                            timeZoneId = (minutes < 0) ?
                                    String.format(Locale.US, "-%02d", (offsetHours)) :
                                    ("+" + String.format(Locale.US, "%02d", (offsetHours)));
                            timeZoneId+=(":" + String.format(Locale.US, "%02d", (Math.abs(minutes))));
                            isoStr += timeZoneId;
                        }
                        if (tr.isNegativeZero()) {
                            // Only the zone sign can be a '+' in this string, so this turns
                            // "+00:00" into "-00:00".
                            isoStr=isoStr.replace("+","-");
                        }
                    }
                }
            }
        }
        return isoStr;
    }

    /**
     * fetches the year
     * @return the year
     */
    public int getYear() {return calendar.get(Calendar.YEAR);}

    /**
     * Whether the day is set
     * @return true if set
     */
    public boolean isDaySet() {return daySet;}

    /**
     * Fetches whether this is in the default time zone (no explicit offset)
     * @return boolean if set
     */
    public boolean isDefaultZone() {return defaultZone;}

    /**
     * Whether the hour is set
     * @return true if set
     */
    public boolean isHourSet()  {return hourSet;}

    /**
     * Whether the millisecond is set
     * @return true if set
     */
    public boolean isMillisSet() {return millisSet;}

    /**
     * Whether the minute is set
     * @return true if set
     */
    public boolean isMinuteSet()  {return minuteSet;}

    /**
     * Whether the month is set
     * @return true if set
     */
    public boolean isMonthSet() {return monthSet;}

    /**
     * Whether a fixed time zone offset is set
     * @return true if set
     */
    public boolean isOffsetSet() {return offsetSet;}

    /**
     * Whether the second is set
     * @return true if set
     */
    public boolean isSecondSet() {return secondSet;}

    /**
     * Whether the source string carried a "-0000" offset
     * @return true if the offset sign is written as '-'
     */
    public boolean isNegativeZero() {return negativeZero;}

    /**
     * Whether the year is set
     * @return true if set
     */
    public boolean isYearSet() {return yearSet;}

    /**
     * sets the one-based day
     * @param indexed one-based day
     * @return the instance
     */
    TimeStruct setDay(int indexed) {
        // Out-of-range values are ignored and leave the field unset. The day is not checked
        // against the month here.
        if (indexed > 0 && indexed < 32) {
            calendar.set(Calendar.DATE, indexed);
            daySet = true;
        }
        return this;
    }

    /**
     * sets the zero-based hour
     * @param indexed zero-based hour
     * @return the instance
     */
    TimeStruct setHour(int indexed)  {
        if (indexed >= 0 && indexed < 24) {
            calendar.set(Calendar.HOUR_OF_DAY, indexed);
            hourSet = true;
        }
        return this;
    }

    /**
     * sets the millisecond
     * @param indexed the millisecond
     * @return the instance
     */
    TimeStruct setMillis(int indexed) {
        if (indexed >= 0 && indexed < 1000) {
            calendar.set(Calendar.MILLISECOND, indexed);
            millisSet = true;
        }
        return this;
    }

    /**
     * Moves the time by the given number of milliseconds and rebuilds the ISO string
     * @param millis milliseconds to add
     * @return the instance
     */
    public TimeStruct addMillis(long millis) {
        // Moves the instant, so the calendar recomputes every field. The set flags keep their
        // values and only control what isoText shows.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + millis);
        isoText = formatIso(this);
        return this;
    }

    /**
     * sets the zero-based minute
     * @param indexed zero-based index
     * @return the instance
     */
    TimeStruct setMinute(int indexed)  {
        if (indexed >= 0 && indexed < 60) {
            calendar.set(Calendar.MINUTE, indexed);
            minuteSet = true;
        }
        return this;
    }

    /**
     * sets the one-based month index, i.e. 1-12
     * @param indexed the one-based month where January is 1 and December is 12
     * @return the instance
     */
    TimeStruct setMonth(int indexed) {
        if (indexed > 0 && indexed < 13) {
            // Calendar months are zero-based, so 1 is stored as 0.
            calendar.set(Calendar.MONTH, indexed - 1);
            monthSet = true;
        }
        return this;
    }

    /**
     * Clears the given field and all finer ones, moving the time back by their amount
     * @param field one of Calendar.HOUR_OF_DAY, MINUTE, SECOND or MILLISECOND; others are ignored
     * @return the object
     */
    public TimeStruct truncateTo(int field) {
        long msToMove = 0;
        // Cases fall through on purpose: truncating to the hour also clears minutes, seconds and
        // milliseconds. The flags are cleared before addMillis because it rebuilds isoText from
        // them.
        switch(field) {
            case Calendar.HOUR_OF_DAY:
                hourSet = false;
                // formatIso writes a zone only after an hour, so the fixed offset and the default
                // zone go with it.
                offsetSet = false;
                defaultZone = false;
                // At most 23 * 3600000 = 82800000, which fits in an int.
                msToMove+=calendar.get(Calendar.HOUR_OF_DAY) * 3600000;
            case Calendar.MINUTE:
                minuteSet = false;
                msToMove+=calendar.get(Calendar.MINUTE) * 60000;
            case Calendar.SECOND:
                secondSet = false;
                msToMove+=calendar.get(Calendar.SECOND) * 1000;
            case Calendar.MILLISECOND:
                msToMove+=calendar.get(Calendar.MILLISECOND);
                millisSet = false;
                addMillis(-msToMove);
                break;
            default:
                break;
        }
        return this;
    }

    /**
     * Sets a time zone based upon a particular number of minutes from GMT
     * @param offset minutes offset
     * @return the chained parse object
     */
    TimeStruct setOffsetMinutes(int offset) {
        // Builds an ID such as "GMT+0530" or "GMT-0530"; the "GMT" is what fromCalendar looks for.
        // Setting a fixed offset also clears defaultZone.
        int offsetHours = offset / 60;
        int minutes = offset % 60;
        String offsetString = (offsetHours < 0) ?
                String.format(Locale.US, "%03d", offsetHours) + String.format(Locale.US, "%02d", (-minutes)) :
                "+" + String.format(Locale.US, "%02d", (offsetHours)) + String.format(Locale.US, "%02d", (minutes));
        TimeZone zone = TimeZone.getTimeZone("GMT" + offsetString);
        // The offset is set on the zone itself, so it does not depend on how the ID was read.
        zone.setRawOffset(offset * 60000);
        calendar.setTimeZone(zone);
        calendar.getTimeZone().useDaylightTime();
        offsetSet = true;
        defaultZone = false;
        return this;
    }

    /**
     * sets the second
     * @param indexed zero-based index
     * @return the instance
     */
    TimeStruct setSecond(int indexed) {
        if (indexed >= 0 && indexed < 60) {
            calendar.set(Calendar.SECOND, indexed);
            secondSet = true;
        }
        return this;
    }

    /**
     * Does nothing
     * @return always 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * sets the year
     * @param fourDigitYear the year
     * @return the instance
     */
    TimeStruct setYear(int fourDigitYear) {
        // No range check, unlike the other setters.
        calendar.set(Calendar.YEAR, fourDigitYear);
        yearSet = true;
        return this;
    }

    /**
     * Compares the ISO string, the calendar and all flags.
     * @param o what might be a TimeStruct object
     * @return if the state and type seem identical
     */
    @Override
    public boolean equals(Object o) {
        // Compares isoText, the calendars and every flag. hashCode combines the same values, so
        // the two must change together.
        if (this == o) return true;
        if (!(o instanceof TimeStruct)) return false;

        TimeStruct that = (TimeStruct) o;
        String ss = this.getIso();
        String oo = that.getIso();
        boolean tf0 = ss != null && oo != null ? this.getIso().equals(that.getIso()) : (ss == oo);
        Calendar thisCal = this.getCalendar();
        Calendar thatCal = that.getCalendar();
        boolean tf1 = thisCal != null && thatCal != null ? this.getCalendar().equals(that.getCalendar())
                : (thisCal == thatCal);
        boolean tf2 = yearSet == that.yearSet;
        boolean tf3 = monthSet == that.monthSet;
        boolean tf4 = daySet == that.daySet;
        boolean tf5 = hourSet == that.hourSet;
        boolean tf6 = minuteSet == that.minuteSet;
        boolean tf7 = secondSet == that.secondSet;
        boolean tf8 = millisSet == that.millisSet;
        boolean tf9 = offsetSet == that.offsetSet;
        boolean tfA = defaultZone == that.defaultZone;
        return tf0 && tf1 && tf2 && tf3 && tf4 && tf5 && tf6 && tf7 && tf8 && tf9 && tfA && (this.isNegativeZero() == that.isNegativeZero());
    }

    /**
     * makes the hash code
     * @return the hash code for this object
     */
    @Override
    public int hashCode() {
        // Built from mutable state, so any setter or addMillis changes the hash.
        String ss = getIso();
        int code = ss != null ? getIso().hashCode() : 0;
        int ss0 = getCalendar() != null ? getCalendar().hashCode() : 0;
        int[] values = {code, ss0, yearSet ? 0 : 1, monthSet ? 0 : 1, daySet ? 0 : 1,
                hourSet ? 0 : 1, minuteSet ? 0 : 1, secondSet ? 0 : 1, millisSet ? 0 : 1,
                offsetSet ? 0 : 1, defaultZone ? 0 : 1, 1^(isNegativeZero() ? 1 : 0)};
        int start = 37;
        for (int i : values) {
            start = combineHash(start, i);
        }
        return start;
    }

    /**
     * The ISO text without separators, with the offset removed when in the default time zone.
     * @return ISO8601-like String
     */
    public String getNormalizedIso() {
        return normalizeIsoString(getIsoText());
    }

    /**
     * The ISO text, with the six-character offset removed when in the default time zone
     * @return the ISO text
     */
    public String getIsoText() {
        // Relies on isoText ending in the six-character ±hh:mm suffix whenever defaultZone is set.
        return defaultZone ? isoText.substring(0, isoText.length() - 6) : isoText;
    }

    /**
     * fetch the internal Calendar (not a copy)
     * @return the Calendar
     */
    public Calendar getCalendar() {return calendar;}

    /**
     * fetches the one-based day
     * @return one-based day index
     */
    public int getDay() {return calendar.get(Calendar.DATE);}

    /**
     * The full ISO text without separators.
     * @return ISO8601-like String
     */
    public String getNormalized() {
        return normalizeIsoString(isoText);
    }

    /**
     * fetches the epoch milliseconds
     * @return millis in normal format
     */
    public long getMillis() {
        return calendar.getTimeInMillis();
    }

    /**
     * fetches the stored ISO representation as is
     * @return the ISO8601-like string, or null if no year is set
     */
    public String getIso() {return isoText;}

    /**
     * fetches the zero-based hour
     * @return zero-based hour index
     */
    public int getHour()  {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * fetches the known millisecond
     * @return the known millisecond
     */
    public int getMillisecond() {
        return calendar.get(Calendar.MILLISECOND);
    }

    /**
     * fetches the zero-based minute index
     * @return possible minute value
     */
    public int getMinute()  {
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * Writes the object into a parcel
     * @param dest the parcel to write into
     * @param flags flags, ignored
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ISO text is written. The Parcel constructor rebuilds the calendar and flags by
        // parsing it.
        dest.writeString(isoText);
    }

    /**
     * fetches the one-based month index, i.e. 1-12
     * @return the one-based month index where January is 1 and December is 12
     */
    public int getMonth() {return calendar.get(Calendar.MONTH) + 1;}

    /**
     * Fetch the offset minutes, whether default or not
     * @return number of minutes from UTC
     */
    public int getOffsetMinutes() {
        Calendar cal = calendar;
        TimeZone tz = cal.getTimeZone();

        // The offset at the current instant, so the default zone reports daylight saving where it
        // applies.
        return tz.getOffset(calendar.getTimeInMillis())/(1000*60);
    }

    /**
     * fetches the second
     * @return the second
     */
    public int getSecond() {return calendar.get(Calendar.SECOND);}

    /**
     * Method to rebuild the Parcel
     * @param in the Parcel
     */
    protected TimeStruct(Parcel in) {
        // Parses the text written by writeToParcel and copies the parsed state field by field.
        TimeStruct td = parseIso(isoText = in.readString());
        calendar = (Calendar) td.calendar.clone();
        yearSet = td.yearSet;
        monthSet = td.monthSet;
        daySet = td.daySet;
        hourSet = td.hourSet;
        minuteSet = td.minuteSet;
        secondSet = td.secondSet;
        millisSet = td.millisSet;
        defaultZone = td.defaultZone;
        offsetSet = td.offsetSet;
        negativeZero = td.negativeZero;
    }

    public TimeStruct(TimeStruct tr) {
        isoText = tr.isoText;
        // Cloned so the copy and tr never share a Calendar.
        calendar = (Calendar) tr.calendar.clone();
        yearSet = tr.yearSet;
        monthSet = tr.monthSet;
        daySet = tr.daySet;
        hourSet = tr.hourSet;
        minuteSet = tr.minuteSet;
        secondSet = tr.secondSet;
        millisSet = tr.millisSet;
        defaultZone = tr.defaultZone;
        offsetSet = tr.offsetSet;
        negativeZero = tr.negativeZero;
    }
    /**
     * Parcelable creator
     */
    public static final Creator<TimeStruct> CREATOR = new Creator<TimeStruct>() {
        @Override
        public TimeStruct createFromParcel(Parcel in) {
            return new TimeStruct(in);
        }

        @Override
        public TimeStruct[] newArray(int size) {
            return new TimeStruct[size];
        }
    };
}
