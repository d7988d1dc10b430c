/*
 * Checks CommonUtilities.dateFromMysql and dateToMysql, which convert between MySQL dates and
 * dd.MM.yyyy dates according to input length.
 */
package bz.its.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import bz.its.client.Utils.CommonUtilities;

/** Rules of the date helpers the task screens show their dates with. */
public class RulesTest {

    @Test
    public void dateFromMysqlByLength() {
        assertEquals("05.03.2024", CommonUtilities.dateFromMysql("2024-03-05"));
        assertEquals("05.03.2024 09:07", CommonUtilities.dateFromMysql("2024-03-05 09:07"));
        // Seconds are dropped: 09:07:30 shows as 09:07.
        assertEquals("05.03.2024 09:07", CommonUtilities.dateFromMysql("2024-03-05 09:07:30"));
        // A midnight time counts as a date only.
        assertEquals("05.03.2024", CommonUtilities.dateFromMysql("2024-03-05 00:00:00"));
        // The all-zero MySQL date becomes an empty string.
        assertEquals("", CommonUtilities.dateFromMysql("0000-00-00 00:00:00"));
        // Unpadded parts fail the length rules, and the input is echoed after the FORMAT ERROR
        // prefix.
        assertEquals("FORMAT ERROR: 2024-3-5 9:7:00", CommonUtilities.dateFromMysql("2024-3-5 9:7:00"));
        assertEquals("FORMAT ERROR: ", CommonUtilities.dateFromMysql(""));
        assertEquals("FORMAT ERROR: not a date", CommonUtilities.dateFromMysql("not a date"));
    }

    @Test
    public void dateToMysqlByLength() {
        assertEquals("2024-03-05", CommonUtilities.dateToMysql("05.03.2024"));
        assertEquals("2024-03-05 09:07", CommonUtilities.dateToMysql("05.03.2024 09:07"));
        // Unlike dateFromMysql, this direction keeps the seconds.
        assertEquals("2024-03-05 09:07:30", CommonUtilities.dateToMysql("05.03.2024 09:07:30"));
        assertEquals("FORMAT ERROR: 5.3.2024", CommonUtilities.dateToMysql("5.3.2024"));
    }
}
