/*
 * Stores this device's mining totals, coins mined as a float and time mined as a long, in the
 * private stats_preferences file. Each setter writes one key and saves with commit, which writes
 * to disk before returning. Each getter returns 0 when its key was never set.
 */
package com.jaldazo.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsManager
{
    private static final String STATS_PREFS = "stats_preferences";
    /**
     * Public so other code can use the same keys with this preferences file.
     */
    public final static String COINS_MINED_ON_DEVICE_KEY = "SharedPrefsManager#coinsMinedOnDevice";
    public final static String TIME_MINED_MILISECS_ON_DEVICE = "SharedPrefsManager#timeMinedOnDevice";

    public static void setCoinsMinedOnDevice(Context context, float value)
    {
        SharedPreferences prefs = context.getSharedPreferences(STATS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(COINS_MINED_ON_DEVICE_KEY, value);
        editor.commit();
    }

    public static float getCoinsMinedOnDevice(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(STATS_PREFS, Context.MODE_PRIVATE);
        // Stored as a float, so large totals keep only about seven significant digits.
        return prefs.getFloat(COINS_MINED_ON_DEVICE_KEY, 0.0F);
    }

    public static void setTimeMinedOnDevice(Context context, long value)
    {
        SharedPreferences prefs = context.getSharedPreferences(STATS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(TIME_MINED_MILISECS_ON_DEVICE, value);
        editor.commit();
    }

    public static long getTimeMinedOnDevice(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(STATS_PREFS, Context.MODE_PRIVATE);
        return prefs.getLong(TIME_MINED_MILISECS_ON_DEVICE, 0L);
    }
}
