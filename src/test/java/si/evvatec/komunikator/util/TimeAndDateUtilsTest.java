/*
 * Tests formatDateForDisplay on stored timestamps: today and yesterday get the given labels, older
 * days get a dd.MM.yyyy date, and text that fails to parse comes back unchanged.
 */
package si.evvatec.komunikator.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class TimeAndDateUtilsTest {

	/**
	 * Builds the stored form at 09:05 on the day that lies daysAgo before now; Calendar.add also
	 * moves the month and year when the day crosses into them.
	 */
	private static String stored(int daysAgo) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 5);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
	}

	@Test
	public void todayYesterdayAndOlderDates() {
		assertEquals("Danes 09:05", TimeAndDateUtils.formatDateForDisplay(stored(0), "Danes", "Včeraj"));
		assertEquals("Včeraj 09:05", TimeAndDateUtils.formatDateForDisplay(stored(1), "Danes", "Včeraj"));
		String older = stored(2);
		// The expected date reorders the stored day, month and year substrings, and the seconds
		// are dropped.
		assertEquals(older.substring(8, 10) + "." + older.substring(5, 7) + "." + older.substring(0, 4) + " 09:05",
				TimeAndDateUtils.formatDateForDisplay(older, "Danes", "Včeraj"));
		assertEquals("31.12.2012 23:59", TimeAndDateUtils.formatDateForDisplay("2012-12-31 23:59:59", "Danes", "Včeraj"));
	}

	@Test
	public void aValueThatDoesNotParseIsShownAsItIs() {
		assertEquals("soon", TimeAndDateUtils.formatDateForDisplay("soon", "Danes", "Včeraj"));
	}
}
