/*
 * Date and time helpers built around the "yyyy-MM-dd HH:mm:ss" pattern, relative-time wording
 * through PrettyTime, random tokens hashed with MD5, a minutes:seconds formatter, and conversion
 * between byte arrays and short arrays. The pretty-date methods turn their input into a Date
 * through getTimeAndDate and getDateFromString and use getCurrentTimeAndDate as the reference
 * point. The class keeps no state, and each call builds its own formatter.
 */
package com.core.base.utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.ocpsoft.prettytime.PrettyTime;

public class Utils {
    public static String getCurrentTimeAndDateStringWithUTC() {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        // The formatter's zone decides the printed wall time. The Calendar's zone on the next line
        // does not change the instant that getTime returns.
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = calendar.getTime();
        return dateFormatGmt.format(date);
    }

    public static Date getCurrentTimeAndDateWithUTC() {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = calendar.getTime();
        return getDateFromString(dateFormatGmt.format(date));
    }

    /**
     * Formatting and then parsing with the same pattern drops the milliseconds. The result is the
     * current instant to the whole second.
     */
    public static Date getCurrentTimeAndDate() {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        return getDateFromString(dateFormatGmt.format(date));
    }

    /**
     * Adds the default zone's offset at that instant. For example, with a zone at +2h, 0 becomes
     * 7,200,000.
     */
    public static long convertTimestampFromUTCToDefault(long millis) {
        TimeZone tz = TimeZone.getDefault();
        return millis + tz.getOffset(millis);
    }

    public static String getTimeAndDate(long millis) {
        millis = convertTimestampFromUTCToDefault(millis);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        Date date = new Date(millis);
        return dateFormatGmt.format(date);
    }

    /**
     * If parsing fails, the stack trace is printed and the current date is returned instead of
     * null, so callers cannot tell a bad string from the present moment.
     */
    public static Date getDateFromString(String dateAsString) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        Date date = new Date();
        try {
            date = format.parse(dateAsString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getPrettyDateFromTimestamp(long millis) {
        String dateAsString = Utils.getTimeAndDate(millis);
        Date date = Utils.getDateFromString(dateAsString);
        // The reference is set explicitly so the wording, such as "3 minutes ago", is measured
        // from getCurrentTimeAndDate.
        PrettyTime p = new PrettyTime();
        p.setReference(getCurrentTimeAndDate());
        return p.format(date);
    }

    public static String getPrettyDateFromDateString(String dateAsString) {
        Date date = Utils.getDateFromString(dateAsString);
        PrettyTime p = new PrettyTime();
        p.setReference(getCurrentTimeAndDate());
        return p.format(date);
    }

    public static String getPrettyDateFromDate(Date date) {
        PrettyTime p = new PrettyTime();
        p.setReference(getCurrentTimeAndDate());
        return p.format(date);
    }

    /**
     * Concatenates the UTC time text with a SecureRandom long before hashing, so two calls in the
     * same second still differ in their random part.
     */
    private static String generateUniqueToken() throws NoSuchAlgorithmException {
        String uniqueToken = getCurrentTimeAndDateStringWithUTC();
        Random random = new SecureRandom();
        String randomToken = String.valueOf(random.nextLong());
        return encodeMD5(uniqueToken.concat(randomToken));
    }

    public static String generateToken() {
        String generatedToken;
        try {
            generatedToken = generateUniqueToken();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns an empty token when the MD5 algorithm is unavailable.
            generatedToken = "";
        }
        return generatedToken;
    }

    private static String encodeMD5(String str) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(str.getBytes(), 0, str.length());
        // Signum 1 reads the digest as a positive number, so the token is a base-10 string with no
        // leading zeros, not hex.
        BigInteger i = new BigInteger(1, md5.digest());
        return i.toString();
    }

    /**
     * Null or empty input gives 0. Timestamp.valueOf throws IllegalArgumentException for text that
     * is not in its yyyy-mm-dd hh:mm:ss[.f] form and reads the text in the default zone.
     */
    public static long getTimestamp(String dateStr) {
        long millis = 0;
        if (dateStr == null || dateStr.isEmpty()) {
            return millis;
        }
        Timestamp ts = Timestamp.valueOf(dateStr);
        if (ts != null) {
            millis = ts.getTime();
        }
        return millis;
    }

    public static boolean passedDayFromNow(long millis) {
        long timeToCheck = System.currentTimeMillis() - millis;
        // toDays truncates, so this is true only once at least 86,400,000 ms have passed, and a
        // future millis gives a negative difference and false.
        return TimeUnit.MILLISECONDS.toDays(timeToCheck) >= 1L;
    }

    /**
     * Example: 125,000 ms is 125 s, which gives 2 min and 5 s, returned as "02:05". Minutes are
     * not capped, so 6,000,000 ms gives "100:00".
     */
    public static String generateMinAndSecFromTimestamp(long millis) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        long minutes = seconds / 60;
        long leftSeconds = seconds % 60;
        StringBuilder minutesString = new StringBuilder();
        if (minutes < 10) {
            minutesString.append("0");
        }
        minutesString.append(String.valueOf(minutes));
        StringBuilder secondsString = new StringBuilder();
        secondsString.append(String.valueOf(leftSeconds));
        if (leftSeconds < 10) {
            secondsString.insert(0, "0");
        }
        return minutesString.append(":").append(secondsString).toString();
    }

    /**
     * Expects an even length and reads each pair high byte first, the ByteBuffer default order, so
     * {0x01, 0x02} becomes 258.
     */
    public static short[] convertByteArrayToShortArray(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        int i = 0;
        for (int j = 0; j < bytes.length; j = j + 2) {
            shorts[i] = ByteBuffer.wrap(new byte[]{bytes[j], bytes[j + 1]}).getShort();
            ++i;
        }
        return shorts;
    }

    /**
     * Writes each short high byte first through swapBytes, the same order
     * convertByteArrayToShortArray reads back.
     */
    public static byte[] convertShortArrayToByteArray(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        int i = 0;
        for (short s : shorts) {
            byte[] converted = swapBytes(s);
            bytes[i] = converted[0];
            bytes[i + 1] = converted[1];
            i = i + 2;
        }
        return bytes;
    }

    private static byte[] swapBytes(short sh) {
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.putShort(sh);
        return buf.array();
    }
}
