/*
 * Checks the Utils text and value helpers against fixed inputs and expected strings.
 */
package com.jaldazo;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The averages, number formats, hashes and dates that the screens show and store. */
public class UtilsTest {

    @Test
    public void averagesScaleTheEarningsPerHourDayAndWeek() {
        // 3 coins over 1,800,000 ms, which is half an hour, give 6 per hour; times 24 that is 144
        // per day, and times 7 it is 1008 per week.
        assertEquals("6.00 PHM", Utils.getHourlyAverage(3f, 1800000L));
        assertEquals("144.00 PHM", Utils.getDailyAverage(3f, 1800000L));
        assertEquals("1008.00 PHM", Utils.getWeeklyAverage(3f, 1800000L));
        // With no elapsed time the text has one decimal, unlike the two decimals above, so zero is
        // handled apart from the division.
        assertEquals("0.0 PHM", Utils.getHourlyAverage(0f, 0L));
        assertEquals("0.0 PHM", Utils.getDailyAverage(0f, 0L));
        assertEquals("0.0 PHM", Utils.getWeeklyAverage(0f, 0L));
    }

    @Test
    public void amountsKeepTwoDecimals() {
        assertEquals("3.46 PHM", Utils.getCoinsPHMString(3.456));
        assertEquals("0.50 PHM", Utils.getCoinsPHMString(0.5));
        assertEquals(1.24, Utils.getTwoDecimalsDouble(1.239), 0);
        assertEquals(5.0, Utils.getTwoDecimalsDouble(5L), 0);
    }

    @Test
    public void md5KeepsLeadingZeros() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.MD5(""));
    }

    @Test
    public void datesRoundTripInUtc() {
        assertEquals("1970-01-01 00:00:00 +0000", Utils.toISO8601UTC(new Date(0)));
        // 09:00 at +0900 is 00:00 UTC, one full day of 86,400,000 ms past the epoch.
        assertEquals(new Date(86400000L), Utils.fromISO8601UTC("1970-01-02 09:00:00 +0900"));
        // The ISO form with T and Z does not match the app's pattern, so the call gives null
        // rather than throwing.
        assertNull(Utils.fromISO8601UTC("1970-01-01T00:00:00Z"));
    }
}
