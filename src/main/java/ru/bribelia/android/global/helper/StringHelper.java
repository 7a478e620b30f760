/*
 * Formats values for display text: bytes as hex, arrays and lists joined with an optional
 * truncation marker, and Russian plural noun forms picked by count. It also formats distances as
 * meters or kilometers from string resources, and gives dates as "today", a day and month, or a
 * full date relative to a current date. ISO date conversion is delegated to IsoDateParser.
 */
package ru.bribelia.android.global.helper;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.bribelia.android.global.R;
import ru.bribelia.android.global.util.IsoDateParser;

public class StringHelper {
    /**
     * Produces two lowercase hex digits per byte, high nibble first; for example, byte 0xA3 gives
     * "a3".
     */
    public static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The mask drops the sign bits that extension of a negative byte adds, so only the
            // high nibble remains.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Joins at most ary_size elements with delim, and appends truncated only if elements were cut.
     * For example, {"a","b","c"} with size 2, ", " and "..." gives "a, b...". Elements must be
     * non-null, because toString is called on each.
     */
    public static String implode(Object[] ary, int ary_size, String delim, String truncated) {
        StringBuilder out = new StringBuilder();

        final int last = Math.min(ary_size, ary.length);
        for (int i = 0; i < last; i++) {
            if (i != 0) {
                out.append(delim);
            }
            out.append(ary[i].toString());
        }
        if (ary.length > ary_size) {
            out.append(truncated);
        }
        return out.toString();
    }

    public static String implode(Object[] ary, String delim) {
        return implode(ary, ary.length, delim, "");
    }

    public static String implode(List<Object> ary, int ary_size, String delim, String truncated) {
        return implode(ary.toArray(), ary_size, delim, truncated);
    }

    public static String implode(List<Object> ary, String delim) {
        return implode(ary, ary.size(), delim, "");
    }

    /**
     * The array resource must hold at least three strings, in the order of the forms for 1, 2 and
     * 5.
     */
    public static String formatRussianNumeral(Context c, int count, int idsTexts) {
        String[] items = c.getResources().getStringArray(idsTexts);
        return formatRussianNumeral(count, items[0], items[1], items[2]);
    }

    public static String formatRussianNumeral(Context c, int count, int id1, int id2, int id3) {
        String text1 = c.getString(id1);
        String text2 = c.getString(id2);
        String text3 = c.getString(id3);
        return formatRussianNumeral(count, text1, text2, text3);
    }

    public static String formatRussianNumeral(int count, String text1, String text2, String text3) {
        String message = text3;
        // For non-negative counts this is count mod 100, because count / 100 is already integer
        // division.
        int lastnum = (int) (count - Math.floor(count / 100) * 100d);
        int lastnum2 = lastnum % 10;

        // Ending 1 but not 11 gives text1 (21). Endings 10–20, 0 or 5–9 give text3 (12, 30, 115).
        // Endings 2–4 give text2 (23).
        if ((lastnum < 10 || lastnum > 20) && (lastnum2 == 1)) message = text1;
        else if ((lastnum >= 10 && lastnum <= 20) || lastnum2 >= 5 || lastnum2 == 0)
            message = text3;
        else message = text2;

        return message;
    }

    public static String distanceFormat(Context ctx, double distance) {
        String result ="";


        // Under 1000 m the value is truncated to whole meters, so 999.9 shows as 999.
        if (distance < 1000) {
            result = ctx.getString(R.string.global_distance_m, (int)distance);
        } else {

            DecimalFormat df;
            // Above 10 km whole kilometers are shown, otherwise one decimal; for example, 2345 m
            // gives 2.3 and exactly 10000 m gives 10.
            if (distance > 10000)
                df = new DecimalFormat("#####");
            else
                df = new DecimalFormat("##.#");

            // Grouping separates thousands of kilometers using the default locale's separator.
            df.setGroupingSize(3);
            df.setGroupingUsed(true);

            String formatedDist = df.format((double)distance/1000);
            result = ctx.getString(R.string.global_distance_km, formatedDist);
        }
        return result;
    }


    public static Date isoStringToDate(String time){
        return IsoDateParser.parse(time);
    }
    public static String dateToIsoString(final Date date) {
        return IsoDateParser.getIsoDate(date);
    }


    /**
     * Both dates are read in the default time zone. The months array is indexed by the zero-based
     * Calendar.MONTH, so it needs twelve entries starting with January.
     */
    public static String dateToAfishString(final Context context, Date currentDate, Date date) {
        Calendar currentDateCalendar = Calendar.getInstance();
        currentDateCalendar.setTime(currentDate);
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);

        String result = "";
        String[] months = context.getResources().getStringArray(R.array.global_months);

        if (currentDateCalendar.get(Calendar.ERA) == dateCalendar.get(Calendar.ERA)
                && currentDateCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR)) {
            String[] days = context.getResources().getStringArray(R.array.global_days);
            // Only the same day of the same year gives days[0]; other dates in the current year
            // get the day and month name without the year.
            if (currentDateCalendar.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR)) {
                result = days[0];
            } else {
                result = context.getString(
                        R.string.global_date_this_year_pattern,
                        dateCalendar.get(Calendar.DAY_OF_MONTH),
                        months[dateCalendar.get(Calendar.MONTH)]);
            }

        } else {
            result = context.getString(
                    R.string.global_date_pattern,
                    dateCalendar.get(Calendar.DAY_OF_MONTH),
                    months[dateCalendar.get(Calendar.MONTH)],
                    dateCalendar.get(Calendar.YEAR));
        }

        return result;
    }

}
