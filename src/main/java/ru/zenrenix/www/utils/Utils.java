/*
 * Static helpers for an Android app: little-endian byte decoding, string conversion and
 * transliteration, date and time formatting around Unix seconds, version comparison, geographic
 * distance and point-in-polygon tests, storage in the app's private files, phone-number checks
 * through libphonenumber, button theming and bitmap downscaling. The class keeps no changing
 * state, only constants and one shared comparator. Some methods feed others: getSettingFromSMS
 * feeds setSettingFromSMS, getSubString and stringToNumber feed checkVersion,
 * convertStreamToString and XorString feed loadDatFile, and getScaledBitmapFromFile feeds
 * loadScaledJpegFile. Most methods catch exceptions, log them through Logger and return a fallback
 * such as an empty string, zero or null instead of throwing.
 */
package ru.zenrenix.www.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class Utils {
    private static final String CONFIG = "";
    /**
     * Multiplier from degrees to whole millionths of a degree, used by degreesToMicrodegrees.
     */
    private static final double MICRODEGREES_COEFF = 1e6;
    /**
     * Miles in one kilometre, used by km2Mile.
     */
    private static final double KM_2_MILE = 0.621371;
    /**
     * Feet in one kilometre, used by km2Feet.
     */
    private static final double KM_2_FEET = 3280.84;

    /**
     * Content-provider URI of received SMS messages, queried by getSettingFromSMS.
     */
    private static final String SMS_INBOX = "content://sms/inbox";

    /**
     * Преобразоваение байтов в Integer.
     *
     * @param buf    буфер.
     * @param offset смещение в буфере.
     * @return Значение.
     */
    public static int ByteaToInt(byte[] buf, int offset) {
        // Little-endian: the byte at offset is the lowest. Each byte is masked with 0xff so a
        // negative byte does not sign-extend over the higher bits. Bytes {0x01, 0x02, 0x00, 0x00}
        // give 0x0201 = 513. buf must hold at least offset + 4 bytes.
        return ((buf[offset + 3] & 0xff) << 24) | ((buf[offset + 2] & 0xff) << 16)
                | ((buf[offset + 1] & 0xff) << 8) | (buf[offset] & 0xff);
    }

    /**
     * Преобразоваение байтов в Short.
     *
     * @param buf    буфер.
     * @param offset смещение в буфере.
     * @return Значение.
     */
    public static short ByteaToShort(byte[] buf, int offset) {
        // Little-endian over two bytes; the cast keeps the low 16 bits, so {0xFF, 0xFF} gives -1
        // and {0x01, 0x02} gives 513.
        return (short) (((buf[offset + 1] & 0xff) << 8) | (buf[offset] & 0xff));
    }

    /**
     * Преобразоваение байтов в Float.
     *
     * @param buf    буфер.
     * @param offset смещение в буфере.
     * @return Значение.
     */
    public static float ByteaToFloat(byte[] buf, int offset) {
        // Builds the same little-endian int as ByteaToInt, walking from the highest byte at offset
        // + 3 down to offset, then reads those bits as an IEEE 754 float. Bytes 00 00 80 3F give
        // 0x3F800000, which is 1.0f.
        int accum = 0;
        for (int shifter = 3, i = offset + 3; shifter >= 0; shifter--, i--) {
            accum |= (buf[i] & 0xff) << shifter * 8;
        }
        return Float.intBitsToFloat(accum);
    }

    /**
     * Преобразоваение байтов в String.
     *
     * @param buf     буфер.
     * @param offset  смещение в буфере.
     * @param size    размер интересующих данных в буфере.
     * @param charset кодировка.
     * @return Значение.
     */
    public static String ByteaToString(byte[] buf, int offset, int size, String charset) {
        // Stays empty when the charset name is not supported, so callers get "" rather than an
        // exception.
        String result = "";
        try {
            result = new String(buf, offset, size, charset);
            // With the Cp1254 code page and the Azerbaijani UI language, the decoded Æ and æ are
            // swapped for the schwa letters Ə and ə.
            if (charset.equals("Cp1254")
                    && Preferences.getLang().equals("az")) {
                result = result.replaceAll("Æ", "Ə").replaceAll("æ", "ə");
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
        return result;
    }

    /**
     * Получить длину строки в байтах.
     *
     * @param str     текст.
     * @param charset кодировка.
     * @return Значение.
     */
    public static int getStringLength(String str, String charset) {
        int result;
        try {
            // Counts encoded bytes, not chars. "Привет" is 6 chars but 12 bytes in UTF-8. If the
            // charset is unknown, the char count is returned instead.
            result = str.getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
            result = str.length();
        }
        return result;
    }

    /**
     * Строка или значение по умолчанию, если строка пустая.
     *
     * @param str текст.
     * @param key значение по умолчанию.
     * @return str, если она не пустая, иначе key.
     */
    static String StrDef(String str, String key) {
        // str must not be null. Only the exact empty string selects key; a string of spaces is
        // returned as is.
        return (!str.equals("")) ? str : key;
    }

    /**
     * Зашифровать строку str ключом key.
     *
     * @param str строка, которую нужно зашифровать.
     * @param key ключ.
     * @return Зашифрованное значение.
     */
    public static String XorString(String str, String key) {
        if (str.length() > 0 && key.length() > 0) {
            StringBuilder s = new StringBuilder(str.length());
            int j = 0;
            for (int i = 0; i < str.length(); i++) {
                // The short casts and the XOR work on full 16-bit values, and the char cast keeps
                // the low 16 bits, so every result is a single UTF-16 unit.
                s.append((char) ((short) str.charAt(i) ^ (short) key.charAt(j)));
                if (++j == key.length()) {
                    j = 0;
                }
            }
            str = s.toString();
        }
        return str;
    }

    // Округление суммы до заданного количества десятичных знаков
    //
    // Параметры:
    //
    // value - сумма, которую надо округлить
    //
    // digits - число десятичных знаков; при отрицательном значении сумма
    // округляется до десятков, сотен и т.д.
    public static float RoundSumm(float value, int digits) {
        float result;
        // Non-negative digits scale the value by 10^digits, add one when the fraction is at least
        // 0.5, then truncate. For example 1.25f with 1 digit gives 12.5 → 13.5 → 13 → 1.3.
        // Negative values have a negative fraction, so they round toward zero: -1.25 gives -1.2.
        if (digits >= 0) {
            int power = 1;

            // power is an int, so digits must stay at or below 9 for 10^digits to fit.
            for (int i = 0; i < digits; i++) {
                power *= 10;
            }

            result = value * power;

            if (result - (int) result >= 0.5f) {
                result += 1.0f;
            }

            result = (int) result;
            result /= power;
        } else {
            // Negative digits round to tens, hundreds and so on: with digits -2 the divider is
            // 100, and 1250 gives Math.round(12.5) = 13, so 1300.
            int divider = (int) Math.pow(10.0f, -digits);

            result = Math.round(value / divider) * divider;
        }

        return result;
    }


    /**
     * Escapes <, >, & and " as entities and copies every other char, including the apostrophe,
     * unchanged. Null or empty input gives "".
     */
    public static String textToXml(String text) {
        if (text != null && text.length() > 0) {
            StringBuilder str = new StringBuilder();

            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);

                if (c == '<') {
                    str.append("&lt;");
                } else if (c == '>') {
                    str.append("&gt;");
                } else if (c == '&') {
                    str.append("&amp;");
                } else if (c == '"') {
                    str.append("&quot;");
                } else {
                    str.append(c);
                }
            }

            return str.toString();
        }
        return "";
    }

    /**
     * lTimeSec is seconds since the epoch. The method shows only the short local time when the
     * message falls on today's calendar day in the device zone, and the short date otherwise.
     */
    public static String time2Text(long lTimeSec) {
        String result;

        Locale l = Core.getApplication().getDefaultLocale();
        long lTime = 1000 * lTimeSec;

        final Date currentTime = new Date();
        final Date messageTime = new Date(lTime);

        // The deprecated Date getters read fields in the default time zone, so "same day" means
        // same local year, month and day of month.
        if (currentTime.getYear() != messageTime.getYear()
                || currentTime.getMonth() != messageTime.getMonth()
                || currentTime.getDate() != messageTime.getDate()) {

            final DateFormat df = DateFormat.getDateInstance(
                    DateFormat.SHORT, l);
            result = df.format(messageTime);
        } else {
            final DateFormat df = DateFormat.getTimeInstance(
                    DateFormat.SHORT, l);

            result = df.format(messageTime);
        }
        return result;
    }

    /**
     * Unlike time2Text, this always gives both the short date and the short time in the app
     * locale.
     */
    public static String dateTime2Text(long lTimeSec) {
        long lTime = 1000 * lTimeSec;

        final Date messageTime = new Date(lTime);
        Locale l = Core.getApplication().getDefaultLocale();

        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, l);

        return df.format(messageTime);
    }

    /**
     * Текстовое представление даты-времени.
     *
     * @param unixTime время в формате UNIX.
     * @return Значение.
     */
    public static String unixDateTime2Text(int unixTime) {
        // The int passes through unixTime2Date, so it is read as local wall-clock seconds, not as
        // a true UTC instant.
        Locale l = Core.getApplication().getDefaultLocale();
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, l);

        return df.format(unixTime2Date(unixTime));
    }

    /**
     * Текстовое представление даты.
     *
     * @param unixTime время в формате UNIX.
     * @return Значение.
     */
    public static String unixDate2Text(int unixTime) {
        // Same reading of unixTime as unixDateTime2Text, but it shows only the short date.
        final Locale l = Core.getApplication().getDefaultLocale();
        final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, l);
        return df.format(unixTime2Date(unixTime));
    }

    /**
     * Перевод даты формата UNIX в формат UNIX с учетом текущего смещения часового пояса.
     *
     * @param t время в формате UNIX.
     * @return Значение.
     */
    public static long unixTime2LocalSec(int t) {
        // getOffset returns milliseconds, daylight saving included, for the current instant; in
        // UTC+3 offset is 10800, so t = 10800 maps to 0.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        return t - offset;
    }

    /**
     * Перевод даты формата UNIX в обычный Date.
     *
     * @param unixTime время в формате UNIX.
     * @return Значение.
     */
    public static Date unixTime2Date(int unixTime) {
        //noinspection deprecation
        Date result = new Date(0);
        //noinspection deprecation
        result.setSeconds(result.getTimezoneOffset() * 60 + unixTime);
        return result;
    }

    /**
     * Текстовое представление даты.
     *
     * @param date дата в строковом виде.
     * @return Значение.
     */
    public static long strIso2Msec(String date) {
        long result;

        // The pattern has no zone or fraction, so the text is read in the default time zone. Text
        // after the seconds, such as "Z", is left unread, and a parse failure gives 0.
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            result = dateParser.parse(date).getTime();
        } catch (ParseException e) {
            result = 0;
            Logger.error(e);
        }

        return result;
    }

    /**
     * Значение даты unixdate по заданным значениям года, месяца и дня.
     *
     * @param year  год.
     * @param month месяц.
     * @param day   день.
     * @return Значение.
     */
    static int yearMonthDay2UnitTime(int year, int month, int day) {
        // clear() zeroes the time fields, so the result is local midnight. MONTH is zero-based (0
        // = January). Through date2UnixTime the result counts local wall-clock seconds: year 1970,
        // month 0, day 2 gives 86400 in any zone.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DATE, day);
        return date2UnixTime(calendar.getTime());
    }

    /**
     * Перевод даты формата Date в формат UNIX.
     *
     * @param date время в формате Date.
     * @return Значение.
     */
    public static int date2UnixTime(Date date) {
        // Adds the zone offset back to give local wall-clock seconds: in UTC+3, 1970-01-01 03:00
        // local (getTime 0, offset -180) gives 0 + 10800 = 10800. The int cast limits the range to
        // the signed 32-bit seconds span.
        return (int) (date.getTime() / 1000 - date.getTimezoneOffset() * 60);
    }

    /**
     * Always shows hh:mm:ss, with hours padded to two digits and not wrapped at 24: 90061 gives
     * "25:01:01" and -3661 gives "-01:01:01". A long argument selects this overload and an int one
     * selects the next.
     */
    public static String sec2String(long lValue) {
        long lAbsValue = Math.abs(lValue);
        long hour = lAbsValue / 3600;
        long minute = (lAbsValue % 3600) / 60;
        long second = lAbsValue % 60;

        String result;
        if (lValue < 0) {
            result = String.format(Locale.ENGLISH, "-%02d:%02d:%02d", hour, minute, second);
        } else {
            result = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second);
        }
        return result;
    }

    /**
     * Преобразовать секунды в строку с учетом знака (для отрицательных значений).
     *
     * @param lValue Значение.
     * @return Значение в виде строки.
     */
    public static String sec2String(int lValue) {
        // Leaves out the hour field when it is zero and does not pad the hours: 75 gives "01:15",
        // 3725 gives "1:02:05" and -75 gives "-01:15".
        StringBuilder result = new StringBuilder();
        try {
            int hour = Math.abs(lValue) / 3600;
            int minute = (Math.abs(lValue) % 3600) / 60;
            int second = Math.abs(lValue) % 60;

            if (lValue < 0) {
                result.append("-");
            }
            if (hour != 0) {
                result.append(String.format(Locale.ENGLISH, "%d:", hour));
            }
            result.append(String.format(Locale.ENGLISH, "%02d:%02d", minute, second));
        } catch (NullPointerException npe) {
            Logger.error(npe);
        }
        return result.toString();
    }

    /**
     * Получить хеш-функцию строки.
     *
     * @param key текст, который нужно прехешировать.
     * @return Значение.
     */
    public static int hashString(String key) {
        // Sums each char times 31^(remaining positions), with int arithmetic wrapping on overflow.
        // Each char is first cut to a signed byte, so only its low 8 bits count. For ASCII text
        // the result equals String.hashCode: "ab" gives 97*31 + 98 = 3105. Chars above 127 become
        // negative bytes, and chars differing only in the high byte hash alike.
        int result = 0;
        int n = key.length() - 1;

        for (int i = 0; i < key.length(); i++) {
            result += (byte) key.charAt(i) * pow(31, n);
            n--;
        }
        return result;
    }

    /**
     * Computes a^b by recursion b levels deep, wrapping in int. b of 0 or below gives 1.
     * hashString calls it once per char, so cost grows with the square of the key length.
     */
    private static int pow(double a, int b) {
        return b <= 1 ? (int) ((b == 1) ? a : 1) : ((int) a * pow(a, b - 1));
    }

    /**
     * Преобразование строки в число.
     * Если конвертирование не удалось, то возвращается defValue.
     *
     * @param s        текст.
     * @param defValue значение по умолчанию.
     */
    public static int str2Int(String s, int defValue) {
        int result;
        try {
            // parseInt accepts only an optional sign and digits. Spaces, decimals, out-of-range
            // values and null all throw NumberFormatException and give defValue.
            result = Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            result = defValue;
        }
        return result;
    }

    /**
     * Преобразование строки в число с плавающей точкой.
     * Если конвертирование не удалось, то возвращается defValue.
     *
     * @param s        текст.
     * @param defValue значение по умолчанию.
     */
    public static float str2Float(String s, float defValue) {
        float result;
        try {
            // parseFloat also accepts surrounding whitespace, exponents and "NaN". Unlike str2Int,
            // a null s raises NullPointerException, which is not caught here.
            result = Float.parseFloat(s);
        } catch (NumberFormatException nfe) {
            result = defValue;
        }
        return result;
    }

    /**
     * Перевод отдельных шестнадцатеричных символов в один байт.
     *
     * @param c1 символ.
     * @param c2 символ.
     * @return Значение.
     */
    public static byte hexChars2Byte(char c1, char c2) {
        // Reads only lowercase hex; any other char adds 0 for its nibble. ('f','f') gives
        // (byte)0xF0 | 0x0F = -1, and ('A','1') gives 0x01.
        byte result = 0;
        if (c1 >= '0' && c1 <= '9') {
            result = (byte) ((c1 - '0') << 4);
        } else {
            if (c1 >= 'a' && c1 <= 'f') {
                result = (byte) ((c1 + 10 - 'a') << 4);
            }
        }
        if (c2 >= '0' && c2 <= '9') {
            result |= (byte) (c2 - '0');
        } else {
            if (c2 >= 'a' && c2 <= 'f') {
                result |= (byte) (c2 + 10 - 'a');
            }
        }
        return result;
    }

    /**
     * Транслитирировать из русского в английский.
     *
     * @param source текст.
     * @return Значение.
     */
    public static String translitRusToEng(String source) {
        // Maps each Cyrillic letter to a Latin sequence and copies any other char. Й becomes "JJ",
        // Ъ becomes a double quote and Ь an apostrophe. Е and Э both become "E", so the mapping
        // cannot be reversed. Each step builds a new String, so time grows with the square of the
        // length.
        String ResultLine = "";
        int SourceLineSize = source.length();

        for (int i = 0; i < SourceLineSize; i++) {
            char CurrentSymbol = source.charAt(i);

            switch (CurrentSymbol) {
                case 'А':
                    ResultLine = ResultLine + "A";
                    break;
                case 'Б':
                    ResultLine = ResultLine + "B";
                    break;
                case 'В':
                    ResultLine = ResultLine + "V";
                    break;
                case 'Г':
                    ResultLine = ResultLine + "G";
                    break;
                case 'Д':
                    ResultLine = ResultLine + "D";
                    break;
                case 'Е':
                    ResultLine = ResultLine + "E";
                    break;
                case 'Ё':
                    ResultLine = ResultLine + "Yo";
                    break;
                case 'Ж':
                    ResultLine = ResultLine + "Zh";
                    break;
                case 'З':
                    ResultLine = ResultLine + "Z";
                    break;
                case 'И':
                    ResultLine = ResultLine + "I";
                    break;
                case 'Й':
                    ResultLine = ResultLine + "JJ";
                    break;
                case 'К':
                    ResultLine = ResultLine + "K";
                    break;
                case 'Л':
                    ResultLine = ResultLine + "L";
                    break;
                case 'М':
                    ResultLine = ResultLine + "M";
                    break;
                case 'Н':
                    ResultLine = ResultLine + "N";
                    break;
                case 'О':
                    ResultLine = ResultLine + "O";
                    break;
                case 'П':
                    ResultLine = ResultLine + "P";
                    break;
                case 'Р':
                    ResultLine = ResultLine + "R";
                    break;
                case 'С':
                    ResultLine = ResultLine + "S";
                    break;
                case 'Т':
                    ResultLine = ResultLine + "T";
                    break;
                case 'У':
                    ResultLine = ResultLine + "U";
                    break;
                case 'Ф':
                    ResultLine = ResultLine + "F";
                    break;
                case 'Х':
                    ResultLine = ResultLine + "Kh";
                    break;
                case 'Ц':
                    ResultLine = ResultLine + "Ts";
                    break;
                case 'Ч':
                    ResultLine = ResultLine + "Ch";
                    break;
                case 'Ш':
                    ResultLine = ResultLine + "Sh";
                    break;
                case 'Щ':
                    ResultLine = ResultLine + "Sch";
                    break;
                case 'Ъ':
                    ResultLine = ResultLine + "\"";
                    break;
                case 'Ы':
                    ResultLine = ResultLine + "Y";
                    break;
                case 'Ь':
                    ResultLine = ResultLine + "'";
                    break;
                case 'Э':
                    ResultLine = ResultLine + "E";
                    break;
                case 'Ю':
                    ResultLine = ResultLine + "Yu";
                    break;
                case 'Я':
                    ResultLine = ResultLine + "Ya";
                    break;
                case 'а':
                    ResultLine = ResultLine + "a";
                    break;
                case 'б':
                    ResultLine = ResultLine + "b";
                    break;
                case 'в':
                    ResultLine = ResultLine + "v";
                    break;
                case 'г':
                    ResultLine = ResultLine + "g";
                    break;
                case 'д':
                    ResultLine = ResultLine + "d";
                    break;
                case 'е':
                    ResultLine = ResultLine + "e";
                    break;
                case 'ё':
                    ResultLine = ResultLine + "yo";
                    break;
                case 'ж':
                    ResultLine = ResultLine + "zh";
                    break;
                case 'з':
                    ResultLine = ResultLine + "z";
                    break;
                case 'и':
                    ResultLine = ResultLine + "i";
                    break;
                case 'й':
                    ResultLine = ResultLine + "jj";
                    break;
                case 'к':
                    ResultLine = ResultLine + "k";
                    break;
                case 'л':
                    ResultLine = ResultLine + "l";
                    break;
                case 'н':
                    ResultLine = ResultLine + "n";
                    break;
                case 'о':
                    ResultLine = ResultLine + "o";
                    break;
                case 'м':
                    ResultLine = ResultLine + "m";
                    break;
                case 'п':
                    ResultLine = ResultLine + "p";
                    break;
                case 'р':
                    ResultLine = ResultLine + "r";
                    break;
                case 'с':
                    ResultLine = ResultLine + "s";
                    break;
                case 'т':
                    ResultLine = ResultLine + "t";
                    break;
                case 'у':
                    ResultLine = ResultLine + "u";
                    break;
                case 'ф':
                    ResultLine = ResultLine + "f";
                    break;
                case 'х':
                    ResultLine = ResultLine + "kh";
                    break;
                case 'ц':
                    ResultLine = ResultLine + "ts";
                    break;
                case 'ч':
                    ResultLine = ResultLine + "ch";
                    break;
                case 'ш':
                    ResultLine = ResultLine + "sh";
                    break;
                case 'щ':
                    ResultLine = ResultLine + "sch";
                    break;
                case 'ъ':
                    ResultLine = ResultLine + "\"";
                    break;
                case 'ы':
                    ResultLine = ResultLine + "y";
                    break;
                case 'ь':
                    ResultLine = ResultLine + "'";
                    break;
                case 'э':
                    ResultLine = ResultLine + "e";
                    break;
                case 'ю':
                    ResultLine = ResultLine + "yu";
                    break;
                case 'я':
                    ResultLine = ResultLine + "ya";
                    break;
                default:
                    ResultLine = ResultLine + CurrentSymbol;
                    break;
            }
        }
        return ResultLine;
    }

    /**
     * Проверка попадания точки в многоугольник.
     *
     * @param polygon    вершины многоугольника.
     * @param aLatitude  широта точки.
     * @param aLongitude долгота точки.
     * @return true, если точка внутри многоугольника.
     */
    public static boolean isPointInPolygon(ArrayList<TMDriverClasses.MapPoint> polygon, Double aLatitude, Double aLongitude) {
        // Crossing-number test on a flat lat/lon plane. For each edge (i, j), starting with the
        // closing edge from the last vertex, it flips result when the point's latitude lies in the
        // edge's half-open latitude range and the edge crosses that latitude at a longitude below
        // the point's. An odd count means inside. An empty polygon gives false. Example: square
        // lat 0..10, lon 0..10, point (5, 5): only the lon = 0 side qualifies, so the result is
        // true.
        boolean result = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            TMDriverClasses.MapPoint mi = polygon.get(i);
            TMDriverClasses.MapPoint mj = polygon.get(j);
            // The half-open range, lower end included and upper excluded, counts a vertex on the
            // point's latitude only once and skips horizontal edges. The cross-product comparison
            // flips direction with the edge orientation, so both branches ask whether the crossing
            // lies at a smaller longitude.
            if ((mi.lat < mj.lat && mi.lat <= aLatitude && aLatitude < mj.lat &&
                    (mj.lat - mi.lat) * (aLongitude - mi.lon) > (mj.lon - mi.lon) * (aLatitude - mi.lat)) ||
                    (mi.lat > mj.lat && mj.lat <= aLatitude && aLatitude < mi.lat &&
                            (mj.lat - mi.lat) * (aLongitude - mi.lon) < (mj.lon - mi.lon) * (aLatitude - mi.lat))) {
                result = !result;

            }
        }
        return result;
    }

    /**
     * Закодировать массив байтов в строку.
     *
     * @param vectors массив байтов, которые нужно закодировать.
     * @return Значение.
     */
    public static String exec2String(byte[] vectors) {
        // Writes two lowercase hex digits per byte, with zero padding: {0x0A, 0xFF} gives "0aff".
        StringBuilder sb = new StringBuilder();

        for (byte vector : vectors) {
            String s = Integer.toHexString(vector & 0xFF);
            if (s.length() == 1) {
                s = '0' + s;
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Функция для перевода bool значений в число.
     *
     * @param boolValue boolean значение
     * @return 1 - если boolValue == true.
     * 0 - если boolValue == false.
     */
    public static int bool2Int(boolean boolValue) {
        return (boolValue) ? 1 : 0;
    }

    /**
     * Конверт входящего значения из типа Float в тип String.
     *
     * @param pValue Float значение.
     * @return String значение.
     */
    public static String convertFloatToString(float pValue) {
        // Whole values print without ".0": 3.0f gives "3" and 2.5f gives "2.5". For values outside
        // the int range the cast saturates and the comparison fails, so 1e10f gives "1.0E10". NaN
        // casts to 0 and compares false, giving "NaN".
        int temp = (int) pValue;
        return (temp == pValue) ? String.valueOf(temp) : Float.toString(pValue);
    }

    /**
     * Выделение цифровых значений из строки.
     *
     * @param pNumber - исходная строка.
     * @return int цифровое значение.
     */
    public static int stringToNumber(String pNumber) {
        // Drops every non-digit, then parses what remains: "v1.2-3" gives 123, and "-5" gives 5.
        // No digits, or too many for an int, gives 0. A null pNumber throws NullPointerException,
        // which is not caught.
        Pattern numExp = Pattern.compile("[^0-9]");
        String res = null;
        int digit = 0;
        try {
            res = numExp.matcher(pNumber).replaceAll("");
            digit = Integer.valueOf(res);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return digit;
    }

    /**
     * Перевод строкового представления номера версии в int.
     *
     * @param pValue версия в формате строки, где числа разделяются знаком '.'
     * @return номер версии в формате int
     */
    public static int stringVersionToHex(String pValue) {
        // Counts the dots so the parts array has exactly count + 1 slots.
        int count = 0;
        for (int i = 0; i < pValue.length(); i++) {
            if (pValue.charAt(i) == '.') {
                count++;
            }
        }

        String[] version = new String[count + 1];

        int j = 0;
        // Cuts the leading part at each dot, then restarts the scan on the remaining text.
        for (int i = 0; i < pValue.length(); i++) {
            if (pValue.charAt(i) == '.') {
                version[j] = pValue.substring(0, i);
                pValue = pValue.substring(i + 1, pValue.length());
                i = 0;
                j++;
            }
        }
        version[j] = pValue.substring(0, pValue.length());

        int res = 0;

        for (int i = 0; i < version.length; i++) {
            // Parsing the hex form of a non-negative number gives the same number back, so each
            // part is added shifted by 16, 8, 0 bits for the first three parts. "2.1.5" gives
            // 2<<16 + 1<<8 + 5 = 131333. Parts above 255 spill into the next field. Java uses only
            // the low five bits of a shift count, so a fourth part (shift -8) lands at bit 24. A
            // non-numeric or negative part throws NumberFormatException.
            res += Integer.parseInt(Integer.toHexString(Integer.valueOf(version[i])), 16) << (16 - i * 8);
        }

        return res;
    }

    /**
     * Загрузка из XmlNode строки.
     *
     * @param myNode - узел.
     * @param tag    - метка.
     * @return String значение.
     */
    public static String readElementByTag(Node myNode, String tag) {

        // myNode must be an Element, because this cast sits outside the try. The method takes the
        // first descendant named tag and returns its first child's value: <a><tag>text</tag></a>
        // gives "text". A missing tag or an empty element ends in a logged exception and "". If
        // that first child is an element, DOM gives a null value.
        Element e = (Element) myNode;

        NodeList nodeList = e.getElementsByTagName(tag);

        String value = "";

        try {
            Node valueNode = nodeList.item(0);
            NodeList childNodes = valueNode.getChildNodes();
            Node childNode = childNodes.item(0);
            value = childNode.getNodeValue();
        } catch (Exception ex) {
            Logger.error("readElementByTag: " + tag + " == " + ex.toString());
        }
        return value;
    }

    public static String convertStreamToString(InputStream is) {

        try {
            // The array is sized from available() and filled by one read. The stream must
            // therefore report its whole content as available. Bytes decode with the platform
            // default charset, and a failure gives "".
            byte[] data = new byte[is.available()];
            //noinspection ResultOfMethodCallIgnored
            is.read(data);
            is.close();
            return new String(data);
        } catch (Exception e) {
            Logger.error("convertStreamToString: " + e.toString());
        }

        return "";
    }

    public static byte[] fileToBytea(String filename) {
        byte[] data;
        try {
            // Same single-read approach as convertStreamToString; any failure, such as a missing
            // file, gives an empty array.
            FileInputStream is = new FileInputStream(filename);
            data = new byte[is.available()];
            //noinspection ResultOfMethodCallIgnored
            is.read(data);
            is.close();
        } catch (Exception e) {
            Logger.error(e);
            data = new byte[0];
        }
        return data;
    }

    /**
     * Returns 1 when pVersion1 is higher, 2 when pVersion2 is higher, 0 when they are equal and -1
     * on error. Parts are compared as numbers with non-digits stripped, so "1.10" beats "1.9".
     * With an equal common prefix, the version with more parts wins: "1.2" against "1.2.0" gives
     * 2.
     */
    public static int checkVersion(String pVersion1, String pVersion2) {
        int result;
        int startVersion1 = 0;
        int startVersion2 = 0;
        try {
            while (true) {
                int version1 = stringToNumber(getSubString(pVersion1, startVersion1, "."));
                int version2 = stringToNumber(getSubString(pVersion2, startVersion2, "."));
                if (version1 > version2) {
                    result = 1;
                    break;
                }
                if (version1 < version2) {
                    result = 2;
                    break;
                }
                // indexOf from the current start finds the dot ending this part; +1 moves past it.
                // When no dot is left, the start becomes 0, which marks that version as used up.
                startVersion1 = pVersion1.indexOf(".", startVersion1) + 1;
                startVersion2 = pVersion2.indexOf(".", startVersion2) + 1;
                if (startVersion1 == 0 && startVersion2 != 0) {
                    result = 2;
                    break;
                }
                if (startVersion2 == 0 && startVersion1 != 0) {
                    result = 1;
                    break;
                }
                if (startVersion1 == 0) {
                    result = 0;
                    break;
                }
            }

        } catch (Exception e) {
            result = -1;
            Logger.error("checkVersion: ver1 " + pVersion1 + "" + pVersion2 + " Errors: " + e.toString());
        }
        return result;
    }

    /**
     * Returns the text from start up to the next '.', or to the end. A negative start returns the
     * whole string. symbol is only checked for being non-empty; the cut is always at '.'.
     */
    static String getSubString(String string, int start, String symbol) throws IndexOutOfBoundsException {
        String result = string;
        // This exception reaches checkVersion's catch, which turns it into -1, as does a null
        // string.
        if (start > string.length() || string.equals("") || symbol.equals("")) {
            throw new IndexOutOfBoundsException("getSubString: There are no suitable options");
        }
        try {
            if (start >= 0) {
                int end = string.indexOf(".", start);
                if (end != -1) {
                    result = string.substring(start, end);
                } else {
                    result = string.substring(start);
                }
            }
        } catch (Exception e) {
            Logger.error("getSubString: " + e.toString());
        }
        return result;
    }

    /**
     * Takes the SMS body found by getSettingFromSMS and parses it as a URI. Its host, port and
     * query parameters become the stored server address, port, login and numeric password. Each
     * field has its own try, so one bad field is logged while the others still apply.
     */
    public static void setSettingFromSMS() {
        try {
            String text = getSettingFromSMS("");
            if (!text.equals("")) {
                Uri u = Uri.parse(text);
                try {
                    // getHost returns null for a body without an authority part; equals then
                    // throws and is logged, leaving the stored address unchanged.
                    String address = u.getHost();
                    if (!address.equals("")) {
                        Preferences.setServerAddress(address);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                try {
                    // getPort gives -1 when the URI has no port, so the stored port is kept.
                    int port = u.getPort();
                    if (port != -1) {
                        Preferences.setServerPort(String.valueOf(port));
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }

                try {
                    String key = u.getQueryParameter("");
                    if (!key.equals("")) {
                        Preferences.setLogin(key);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                try {
                    String password = u.getQueryParameter("");
                    if (!password.equals("")) {
                        // A non-numeric password throws in parseInt and is logged, keeping the
                        // previous password.
                        Preferences.setPassword(Integer.parseInt(password));
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                // The success toast shows whenever a message was found, even if every field above
                // failed.
                Core.showToast(R.string.pref_set_setting_from_sms_success);
            } else {
                Core.showToast(R.string.pref_warn_not_find_sms);
            }
        } catch (Exception e) {
            // Catches failures from reading the inbox itself, such as a null cursor.
            Core.showToast(R.string.pref_warn_config_from_sms);
        }
    }

    public static String getSettingFromSMS(String tag) throws IOException {
        // Needs Core.getMainActivity() to return an activity and the app to hold SMS read
        // permission. The first message in provider order whose body contains tag,
        // case-sensitively, is returned, and "" when none matches. The cursor is closed on both
        // return paths.
        Cursor cur = Core.getMainActivity().getContentResolver().query(
                Uri.parse(SMS_INBOX), null, null, null, null);
        String result;
        while (cur.moveToNext()) {
            result = cur.getString(cur.getColumnIndex("body"));
            if (result.contains(tag)) {
                cur.close();
                return result;
            }
        }
        cur.close();
        return "";
    }

    /**
     * Writes source, passed through XorString, into a private app file. An empty name throws
     * FileNotFoundException, and a null source or context throws NullPointerException. I/O errors
     * after these checks are only logged. loadDatFile reads the file back with the same key.
     */
    public static void saveDatFile(Context mainContext, String fileName, StringBuilder source)
            throws FileNotFoundException, NullPointerException {

        if (fileName.equals("")) {
            throw new FileNotFoundException();
        }

        if (source == null || mainContext == null) {
            throw new NullPointerException();
        }

        try {
            // Mode 0 is Context.MODE_PRIVATE: an existing file is replaced. The writer uses the
            // default charset, which loadDatFile also uses.
            OutputStreamWriter out = new OutputStreamWriter(mainContext.openFileOutput(fileName, 0));
            try {
                out.write(Utils.XorString(source.toString(), ""));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Java-serializes item into a private app file, replacing any existing one. If the object
     * graph cannot be serialized, the error is logged and the truncated or partial file remains.
     * loadFileBySerializable reads it back.
     */
    public static void saveFileBySerializable(String fileName, Serializable item) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(Core.getApplication().openFileOutput(fileName, 0));
            try {
                out.writeObject(item);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Returns the deserialized object, which the caller must cast. A missing file, a read error or
     * an unknown class is logged and gives null.
     */
    public static Object loadFileBySerializable(String fileName) {
        Object result = null;
        try {
            ObjectInputStream in = new ObjectInputStream(Core.getApplication().openFileInput(fileName));
            try {
                result = in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    /**
     * A null context gives null without touching the file. A missing file throws
     * FileNotFoundException, because openFileInput is outside the try. Otherwise the whole file is
     * read, XOR-decoded with the key saveDatFile uses, re-encoded and parsed as DOM. A parse error
     * is logged and gives null.
     */
    public static Document loadDatFile(Context mainContext, String fileName) throws FileNotFoundException {
        if (mainContext == null) {
            return null;
        }
        InputStream file = mainContext.openFileInput(fileName);

        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            String fileContents = Utils.XorString(convertStreamToString(file), "");
            // getBytes uses the default charset, matching the writer in saveDatFile, so the parser
            // sees the bytes that were encoded.
            InputStream is = new ByteArrayInputStream(fileContents.getBytes());

            doc = db.parse(is);

            is.close();
            file.close();

        } catch (Exception e) {
            Logger.error(e);
        }
        return doc;
    }

    /**
     * Builds a launcher intent limited to the app's own package, gives it the component of the
     * first matching activity and starts it in a new task. FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity Context start it. Nothing here ends the running process or its activities.
     */
    public static void restartApplication(Context mainContext) {
        try {
            final Intent intent = new Intent().setPackage("ru.zenrenix.www")
                    .addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            List<ResolveInfo> resolveInfoList = mainContext.getPackageManager()
                    .queryIntentActivities(intent, 0);
            // An empty list still starts the intent, which then carries only the package, not an
            // explicit component.
            if (resolveInfoList != null) {
                Iterator<ResolveInfo> iterator = resolveInfoList.iterator();
                if (iterator.hasNext()) {
                    ResolveInfo resolveInfo = iterator.next();
                    intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                }
                mainContext.startActivity(intent);
            } else {
                Logger.error("Cannot resolve application ru.zenrenix.www");
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Flat approximation with longitude before latitude. Each longitude is scaled by the cosine of
     * its own latitude, the distance is taken in degrees, and degrees become kilometres with a
     * 6378137 m radius. Example: (0,0) to (1,0) gives 1° → 111.32 km. Note that the result is in
     * kilometres, while accurateCalcSegmentLength returns metres.
     */
    public static double segmentLength(double aLong, double aLati, double bLong, double bLati) {
        double result = 0;
        try {
            double ax = Math.cos(Math.PI * aLati / 180) * aLong;
            double bx = Math.cos(Math.PI * bLati / 180) * bLong;
            double R = Math.sqrt(Math.pow(ax - bx, 2) + Math.pow(aLati - bLati, 2));
            result = ((R * 6378137) / 180) * Math.PI / 1000;
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    /**
     * Great-circle distance on a sphere of radius 6372795 m, returned in metres. It uses the atan2
     * form of the central angle, which holds its accuracy for both very short and near-antipodal
     * spans. Example: (0,0) to (1,0) gives π/180 × 6372795 ≈ 111226 m.
     */
    public static double accurateCalcSegmentLength(double aLong, double aLati, double bLong, double bLati) {
        double result = 0;

        final double earthRadius = 6372795;

        double aLatiRadian = Math.PI * aLati / 180;
        double bLatiRadian = Math.PI * bLati / 180;
        double aLongRadian = Math.PI * aLong / 180;
        double bLongRadian = Math.PI * bLong / 180;

        try {
            double cosALati = Math.cos(aLatiRadian);
            double cosBLati = Math.cos(bLatiRadian);
            double sinALati = Math.sin(aLatiRadian);
            double sinBLati = Math.sin(bLatiRadian);

            double deltaLongs = bLongRadian - aLongRadian;
            double cosDeltaLongs = Math.cos(deltaLongs);
            double sinDeltaLongs = Math.sin(deltaLongs);

            // y is the length of the cross-product term and x the dot product of the two unit
            // vectors, so atan2(y, x) is the angle between the points.
            double y = Math.sqrt(Math.pow(cosBLati * sinDeltaLongs, 2) +
                    Math.pow(cosALati * sinBLati - sinALati * cosBLati * cosDeltaLongs, 2));
            double x = sinALati * sinBLati + cosALati * cosBLati * cosDeltaLongs;

            double ad = Math.atan2(y, x);
            result = ad * earthRadius;
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    /**
     * Reads the file at the URI's path, so only file-path URIs work, and returns its MD5 as
     * lowercase hex. It uses the same single read sized by available(). Any failure gives "".
     */
    public static String getHash(Uri uri) {
        String result = "";
        try {
            FileInputStream is = new FileInputStream(uri.getPath());
            byte[] data = new byte[is.available()];
            //noinspection ResultOfMethodCallIgnored
            is.read(data);
            is.close();
            result = getMD5Hash(data);
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    /**
     * Uri.parse treats '?' and '#' as the start of the query and fragment, so a path holding them
     * is cut before the file is opened.
     */
    public static String getHash(String path) {
        return getHash(Uri.parse(path));
    }

    public static boolean isExistFile(String pFileName) {
        // Looks up the name under the "files" folder of the app's data directory, not in any other
        // storage.
        String dataFilePath = Core.getApplication().getApplicationInfo().dataDir + "/files/" + pFileName;
        File file = new File(dataFilePath);
        return file.exists();
    }


    /**
     * Gives 32 lowercase hex chars, two per digest byte, with the loop adding a leading zero to
     * single digits. Failure gives "".
     */
    public static String getMD5Hash(byte[] data) {
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            byte[] messageDigest = md.digest();
            StringBuilder MD5Hash = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                MD5Hash.append(h);
            }
            result = MD5Hash.toString();
        } catch (Exception e) {
            Logger.error(e);
            result = "";
        }
        return result;
    }


    /**
     * Ascending order on Integer values, the same as Integer.compare. It holds no state, so
     * sortDistance and sortInt share one instance.
     */
    private static Comparator<Integer> sortDistanceComparator = new Comparator<Integer>() {
        public int compare(Integer i1, Integer i2) {
            return (i1 < i2) ? -1 : ((i1 > i2) ? 1 : 0);
        }
    };

    /**
     * Sort distance values.
     *
     * @param arr list distance
     */
    public static ArrayList<String> sortDistance(ArrayList<String> arr) {
        // Each string is parsed as an int, non-numbers as 0, then sorted ascending and turned back
        // into text. ["10", "2", "x"] gives ["0", "2", "10"], and "007" comes back as "7". The
        // input list is left alone, and an error returns the input itself.
        ArrayList<String> result;
        try {
            List<Integer> locList = new ArrayList<>();

            for (String num : arr) {
                locList.add(str2Int(num, 0));
            }
            Collections.sort(locList, sortDistanceComparator);
            result = new ArrayList<>();
            for (Integer num : locList) {
                result.add(num.toString());
            }
        } catch (Exception e) {
            Logger.error(e);
            result = arr;
        }
        return result;
    }

    public static int[] sortInt(int[] arr) {
        // Returns a new sorted array and leaves the input unchanged. A null array ends in the
        // catch and is returned as null.
        int[] result;
        try {
            List<Integer> locList = new ArrayList<>();

            for (int num : arr) {
                locList.add(num);
            }
            Collections.sort(locList, sortDistanceComparator);

            result = new int[locList.size()];
            for (int i = 0; i < locList.size(); i++) {
                result[i] = locList.get(i);
            }
        } catch (Exception e) {
            Logger.error(e);
            result = arr;
        }
        return result;
    }

    /**
     * Get valid number
     *
     * @param strPhone number for current region
     * @return plus + number
     */
    public static String getValidNumberPhone(String strPhone) {
        // Only strings longer than 10 chars are rewritten: a leading '8' becomes '7', then '+' is
        // prepended, so "89161234567" becomes "+79161234567". Shorter strings are only validated.
        // If the result is invalid, the original comes back, or "" for null.
        String result = strPhone;
        if (result != null && result.length() > 10) {
            if (result.charAt(0) == '8') {
                result = "7" + result.substring(1);
            }
            if (result.charAt(0) != '+') {
                result = '+' + result;
            }
        }

        if (!isValidNumberPhone(result)) {
            result = (strPhone == null) ? "" : strPhone;
        }

        return result;
    }

    /**
     * is Valid number
     *
     * @param strPhone number for current region
     * @return valid or not
     */
    public static boolean isValidNumberPhone(String strPhone) {
        // The app's language code, upper-cased, serves as the region for parsing numbers without
        // '+': "ru" becomes "RU". Null or unparsable input is logged and gives false.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber swissNumberProto;
        boolean isValid;

        try {
            String lang = Preferences.getLang();

            if (lang.equals("default")) {
                lang = "";
            }

            // The "default" language setting is replaced before upper-casing, so it is never sent
            // as a region.
            swissNumberProto = phoneUtil.parse(strPhone, lang.toUpperCase());
            isValid = phoneUtil.isValidNumber(swissNumberProto);
        } catch (Exception e) {
            isValid = false;
            Logger.error(e);
        }
        return isValid;
    }

    public static void setButtonColor(View button, Enums.ButtonColorEnum color) {
        // Uses the selector drawable variant in the default branch of the three-argument overload.
        setButtonColor(button, color, true);
    }

    private static void setTextButtonColor(View button, Enums.ButtonColorEnum color) {
        // Green buttons get one fixed text color, and all other colors get a day or night
        // ColorStateList. Views that are not a Button are skipped.
        switch (color) {
            case green:
                if (button instanceof Button) {
                    ((Button) button).setTextColor(Core.getApplication().getResources().getColor(R.color.c_btn_enable_day));
                }
                break;
            default:
                if (button instanceof Button) {
                    ((Button) button).setTextColor(Core.getApplication().getResources().getColorStateList(Preferences.isDayTheme() ?
                            R.color.text_color_selector_day : R.color.text_color_selector_night));
                }

                break;
        }
    }

    /**
     * Установка цвета кнопки и соответствующая назначение цвета текста для кнопки.
     *
     * @param button   - кнопка
     * @param color    - цвет кнопки
     * @param selector - применять ли селектор кнопки
     */

    public static void setButtonColor(View button, Enums.ButtonColorEnum color, boolean selector) {
        // A null view is ignored. Text color is set first, then the background chosen by color and
        // theme. Red has one drawable for both themes, and selector matters only in the default
        // branch.
        if (button != null) {
            setTextButtonColor(button, color);

            switch (color) {
                case green:
                    button.setBackgroundDrawable(Core.getDrawable(Preferences.isDayTheme() ?
                            R.drawable.sel_btn_green_day : R.drawable.sel_btn_green_night));
                    break;
                case yellow:
                    button.setBackgroundDrawable(Core.getDrawable(Preferences.isDayTheme() ?
                            R.drawable.sel_btn_yellow_day : R.drawable.sel_btn_yellow_night));
                    break;
                case blue:
                    button.setBackgroundDrawable(Core.getDrawable(Preferences.isDayTheme() ?
                            R.drawable.sel_btn_blue_day : R.drawable.sel_btn_blue_night));
                    break;
                case red:
                    button.setBackgroundDrawable(Core.getDrawable(R.drawable.sel_btn_red));
                    break;
                default:
                    if (selector) {
                        button.setBackgroundDrawable(Core.getDrawable(Preferences.isDayTheme() ?
                                R.drawable.sel_btn_simple_day : R.drawable.sel_btn_simple_night));
                    } else {
                        button.setBackgroundDrawable(Core.getDrawable(Preferences.isDayTheme() ?
                                R.drawable.btn_day : R.drawable.btn_night));
                    }
                    break;
            }
        }
    }

    public static String amnt2Str(float amnt) {
        String result;
        try {
            // Formats with the default locale, so the decimal separator follows it: 3.5f gives
            // "3,50" under a Russian locale and "3.50" under English.
            result = String.format("%.2f", amnt);
        } catch (Exception e) {
            Logger.error(e);
            result = "0.00";
        }
        return result;
    }

    public static boolean isEmpty(String str) {
        // null, "" and whitespace-only strings all count as empty, since trim removes chars up to
        // U+0020.
        return str == null || "".equals(str.trim());
    }

    public static int degreesToMicrodegrees(double degrees) {
        // Truncates toward zero: 55.7512449 gives 55751244. Fits an int for any angle within about
        // ±2147 degrees.
        return (int) (degrees * MICRODEGREES_COEFF);
    }

    /**
     * Decodes in two passes. First it reads only the bounds and picks a power-of-two sample size
     * while both halved sides stay above the target. Then it decodes and scales exactly to fit
     * within width×height, keeping the aspect ratio. Example: 4000×3000 into 800×600 uses sample
     * size 4, giving 1000×750, then scale 0.8, giving 800×600. Smaller images are scaled up to
     * fit.
     */
    public static Bitmap getScaledBitmapFromFile(String path, int width, int height, Bitmap.Config config) {
        // Decode bitmap with inSampleSize set
        Bitmap map;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            //noinspection ResultOfMethodCallIgnored
            BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Logger.error(e);
            e.printStackTrace();
            return null;
        }

        options.inSampleSize = 1;
        if (options.outHeight > height || options.outWidth > width) {
            while ((options.outHeight / (options.inSampleSize * 2) > height) &&
                    (options.outWidth / (options.inSampleSize * 2) > width)) {
                options.inSampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        map = BitmapFactory.decodeFile(path, options);
        // The file is missing or not a decodable image.
        if (map == null) return null;

        // Compute scale factor
        Bitmap resizedBitmap = null;
        final double scaleW = (double) width / map.getWidth();
        final double scaleH = (double) height / map.getHeight();
        final double scale = Math.min(scaleW, scaleH);

        // Create new bitmap
        try {
            // The int casts truncate, and a side that truncates to 0 makes createScaledBitmap
            // throw; that is caught and null is returned.
            resizedBitmap = Bitmap.createScaledBitmap(map, (int) (map.getWidth() * scale), (int) (map.getHeight() * scale), true);
        } catch (Exception e) {
            Logger.error(e);
            e.printStackTrace();
            resizedBitmap = null;
        } finally {
            // createScaledBitmap may return the source itself when the size is unchanged
            if (resizedBitmap != map) {
                // On the exception path resizedBitmap is null, so the decoded bitmap is recycled
                // and the method returns null.
                map.recycle();
            }
        }

        return resizedBitmap;
    }

    public static Bitmap getScaledBitmapFromFile(String path, int width, int height) {
        // RGB_565 stores two bytes per pixel and has no alpha.
        return getScaledBitmapFromFile(path, width, height, Bitmap.Config.RGB_565);
    }

    /**
     * Divides the image's own size by scale: 2.0 on a 4000×3000 file targets 2000×1500. A scale
     * below 1 enlarges. The result is JPEG bytes at quality 95. If no bitmap could be made, the
     * null is caught and an empty array is returned. An unreadable file gives null from the early
     * bounds check.
     */
    public static byte[] loadScaledJpegFile(String path, double scale) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        try {
            //noinspection ResultOfMethodCallIgnored
            BitmapFactory.decodeFile(path, opt);
        } catch (Exception e) {
            Logger.error(e);
            e.printStackTrace();
            return null;
        }
        Bitmap b = getScaledBitmapFromFile(path, (int) (opt.outWidth / scale), (int) (opt.outHeight / scale));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            b.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            b.recycle();
        } catch (Exception e) {
            Logger.error(e);
        }
        return stream.toByteArray();
    }

    public static double km2Mile(double km){
        // 10 km gives 6.21371 miles.
        return km * KM_2_MILE;
    }

    public static double km2Feet(double km){
        // 1 km gives 3280.84 feet.
        return km * KM_2_FEET;
    }
}
