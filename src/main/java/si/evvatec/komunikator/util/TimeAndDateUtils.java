/*
 * Turns a stored "yyyy-MM-dd HH:mm:ss" timestamp into list text. It compares the calendar day with
 * today and yesterday in the default time zone and falls back to a full date.
 */
package si.evvatec.komunikator.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats the created_date that DbAdapter stores (yyyy-MM-dd HH:mm:ss, local time) for the lists.
 */
public class TimeAndDateUtils
{
	/**
	 * Gives "<today> HH:mm" for today, "<yesterday> HH:mm" for yesterday and "dd.MM.yyyy HH:mm" for
	 * older dates. A value that does not parse is returned as it is.
	 */
	public static String formatDateForDisplay(String date, String today, String yesterday)
	{
		Date created;
		try
		{
			created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
		}
		catch (ParseException e)
		{
			return date;
		}
		String time = new SimpleDateFormat("HH:mm").format(created);
		// Days are compared as yyyy-MM-dd strings, so time of day does not count: 23:59 yesterday
		// and 00:01 today are different days.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(created);

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		if (day.equals(dayFormat.format(calendar.getTime())))
		{
			return today + " " + time;
		}
		// Steps back one calendar day from now; Calendar rolls over month and year, so on 1 March
		// this gives the last day of February. Future dates fall through to the full date.
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		if (day.equals(dayFormat.format(calendar.getTime())))
		{
			return yesterday + " " + time;
		}
		return new SimpleDateFormat("dd.MM.yyyy").format(created) + " " + time;
	}
}
