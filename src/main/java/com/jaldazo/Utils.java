/*
 * Static helpers for PHM amount text, UTC timestamp text, earnings rates, hex MD5 hashing and a
 * connectivity check. The amount and rate methods share one two-decimal formatter with English
 * symbols, so its output always uses '.' and can be parsed back by Double.parseDouble.
 */
package com.jaldazo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /**
     * Pattern #0.00 keeps at least one integer digit and exactly two decimals, so 0.5 prints 0.50.
     */
    private static DecimalFormat dec = new DecimalFormat("#0.00");
    
    static {

        // always use '.' as the decimal separator
        dec.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }
    
    public static String toISO8601UTC(Date date) {

        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Output is the date and time followed by a +0000 offset, the same pattern fromISO8601UTC
        // parses.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
        df.setTimeZone(tz);
        
        return df.format(date);
    }

    public static Date fromISO8601UTC(String strDate) {
    
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
        df.setTimeZone(tz);

        Date date = null;

        try {
            // Text not matching the pattern is logged and null is returned, letting callers fall
            // back to the raw string.
            date = df.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
    
    

    public static String getHourlyAverage(float earnings, long elapsed) {

        if (earnings == 0) return "0.0 PHM";

        // Elapsed is in milliseconds: 3 earned over 1,800,000 ms is 3 / 30 minutes = 0.1 per
        // minute, times 60 gives 6.00 PHM.
        float avg = earnings / (elapsed / 60000.0f) * 60.0f;

        return dec.format(avg) + " PHM";
    }

    public static String getDailyAverage(float earnings, long elapsed) {

        if (earnings == 0) return "0.0 PHM";

        // The same example times 24 gives 144.00.
        float avg = earnings / (elapsed / 60000.0f) * 60.0f * 24.0f;

        return dec.format(avg) + " PHM";
    }

    public static String getWeeklyAverage(float earnings, long elapsed) {

        if (earnings == 0) return "0.0 PHM";

        // Times 168 hours, the example gives 1008.00.
        float avg = earnings / (elapsed / 60000.0f) * 60.0f * 24.0f * 7.0f;

        return dec.format(avg) + " PHM";
    }

    public static String MD5(String value) {

        MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");

            // translating byte array to HexString

            byte[] array = md.digest(value.getBytes());

            StringBuffer str = new StringBuffer();

            for (int i = 0; i < array.length; i++) {
                // OR-ing 0x100 forces three hex digits, and dropping the first keeps a leading
                // zero: byte 0x0A becomes 10a, then 0a.
                str.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                        .substring(1, 3));
            }

            return str.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }


    public static String getCoinsPHMString(double amount) {

        return dec.format(amount) + " PHM";
    }


    public static double getTwoDecimalsDouble(Object amount) {
        // Rounds through text: 3.14159 formats to 3.14 and parses back, so amount must be a number
        // the formatter accepts.
        return Double.parseDouble(dec.format(amount));
    }
    
    
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
