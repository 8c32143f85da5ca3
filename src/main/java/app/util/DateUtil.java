/*
 * Date helpers built on the deprecated field accessors of java.util.Date plus Calendar and
 * SimpleDateFormat, working in the JVM's default time zone. The add methods rebuild a Calendar
 * from a date's fields and shift it. The parse methods turn text into a Date with different
 * fallbacks, and the zone methods shift an instant by a raw offset. formatRelative uses dayNumber
 * and formatDate to choose a display pattern.
 */
package app.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
	
	/**
	 * The deprecated constructor adds 1900 to the year and counts months from zero, so this is 1
	 * February 6900.
	 */
	public static final Date FUTURE_DATE= new Date(5000, 1, 1);
	/**
	 * Only this exact instance counts as unset, because formatRelative and formatDuration compare
	 * with == rather than equals.
	 */
	public static final Date EMPTY_DATE = new Date(1, 1, 1);    // marks an unset date
	public static final Date LOADED_AT = new Date();            // local loaded datetime
	
	/**
	 * getYear is years since 1900, hence the +1900. clear() zeroes the milliseconds and set()
	 * never restores them, so the result drops sub-second precision. Example: 31 Jan 10:00:00.500
	 * plus 1 day gives 1 Feb 10:00:00.000.
	 */
	public static Date addDays(Date date, int days) {
	    Calendar dt = Calendar.getInstance();
	    dt.clear();
	    dt.set(date.getYear()+1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
	    dt.add(Calendar.DAY_OF_YEAR, days); //minus number would decrement the days
	    return dt.getTime();
	}

	public static Date addHours(Date date, int hours) {
	    Calendar dt = Calendar.getInstance();
	    dt.clear();
	    dt.set(date.getYear()+1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
	    dt.add(Calendar.HOUR, hours); //minus number would decrement the hours
	    return dt.getTime();
	}
	
	public static Date addMinutes(Date date, int minutes) {
	    Calendar dt = Calendar.getInstance();
	    dt.clear();
	    dt.set(date.getYear()+1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
	    dt.add(Calendar.MINUTE, minutes); //minus number would decrement the minutes
	    return dt.getTime();
	}
	
	public static Date addMonths(Date date, int months) {
	    Calendar dt = Calendar.getInstance();
	    dt.clear();
	    dt.set(date.getYear()+1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
	    // Calendar clamps the day when the target month is shorter, so 31 January plus one month
	    // gives the last day of February.
	    dt.add(Calendar.MONTH, months); //minus number would decrement the months
	    return dt.getTime();
	}
	
	public static Date addMillis(Date date, long millis) {
		Date dd = new Date(date.getTime() + millis);
		
	    Calendar dt = Calendar.getInstance();
	    // Unlike the other add methods this keeps the milliseconds, since it works on the epoch
	    // value directly.
	    dt.setTimeInMillis(date.getTime() + millis);
	    return dt.getTime();
	}
	
	// set time of day to 00:00
	public static Date truncateToDay(Date d) {
		return new Date(d.getYear(), d.getMonth(), d.getDate());
	}

	
	/**
	 * After parsing in the default zone, the result is shifted forward by that zone's raw offset.
	 * Empty text or a parse failure yields the current time instead. With a UTC+9 default, a
	 * parsed 10:00 becomes 19:00.
	 */
	public static Date parseDate(String szDate, String format)
	{
		Date result = new Date();
		try {
			if (!StringUtils.isEmpty(szDate)) {
				SimpleDateFormat formatter = new SimpleDateFormat(format);
				result = formatter.parse(szDate);
				if (result != null)
					result = DateUtil.toLocalTime(result);
				if (result == null)					
					result = new Date();
			}
		} catch (ParseException e) {
			Log.e("GetDateTimeParser:", e.getMessage());
			result = new Date();
		}

		return result;
	}
	
	public static String formatDate(Date d, String format)
	{
		String result = "";
		if (null == d) return result;

		SimpleDateFormat formatter = null;

		formatter = new SimpleDateFormat(format, Locale.getDefault());
		result = formatter.format(d);

		return result;
	}

	public static Date parseDateOrNow(String szDate, String format)
	{
		Date result = new Date();
		try {
			if (!StringUtils.isEmpty(szDate)) {
				SimpleDateFormat formatter = new SimpleDateFormat(format);
				result = formatter.parse(szDate);
				if (result == null)					
					result = new Date();
			}
		} catch (ParseException e) {
			Log.e("GetDateTimeParser:", e.getMessage());
			result = new Date();
		}

		return result;
	}

	
	/**
	 * nullDate is returned only for empty text; a parse failure still yields the current time.
	 */
	public static Date parseDateOrDefault(String szDate, String format, Date nullDate)
	{
		Date result = nullDate;
		try {
			if (!StringUtils.isEmpty(szDate)) {
				SimpleDateFormat formatter = new SimpleDateFormat(format);
				result = formatter.parse(szDate);
				if (result == null)					
					result = new Date();
			}
		} catch (ParseException e) {
			Log.e("GetDateTimeParser:", e.getMessage());
			result = new Date();
		}

		return result;
	}

	
	
	public static String formatDateNoLocale(Date d, String format)
	{
		String result = "";
		if (null == d) return result;

		SimpleDateFormat formatter = null;

		formatter = new SimpleDateFormat(format);
		result = formatter.format(d);

		return result;
	}
	
	/**
	 * Folds the year, the lengths of the months before this one and the day of month into one
	 * number; formatRelative only compares two results for equality.
	 */
	public static int dayNumber(Date dt) {
	    int []doy = {31,28,31,30,31,30,31,31,30,31,30,31};
	    int yr = dt.getYear();
	    int mo = dt.getMonth() + 1;
	    int dw = dt.getDate();
	    
	    int y = yr-1;

	    int days = 365*y + y/4 - y/100 +  y/400 ; 
	    
	    if ((yr % 4 == 0 && yr % 100 != 0) || yr % 400 == 0) ++doy[1];

	    for (int i = 0; i < mo-1; ++i) days += doy[i];
	    days += dw;
	    
		return days;
	}	

	// time between two dates, as a Date
	public static Date difference(Date from, Date to) {
		// Note: java dates are in milli seconds
		Date gap = new Date(0);		
		gap.setTime(to.getTime() - from.getTime());
		return gap;
	}
	
	public static long timeOfDayMillis(Date d) {
		// Local hour, minute and second as milliseconds, e.g. 01:02:03 gives 3,723,000. The
		// largest value, 86,399,000, fits in the int product.
		return (d.getHours()*60*60 + d.getMinutes()*60 + d.getSeconds()) * 1000;
	}

	
	/**
	 * Subtracts the named zone's raw offset, ignoring daylight saving. An empty name returns the
	 * same instance.
	 */
	public static Date toUtc(Date dt, String szTimeZone) {
		Date dd = dt;
		if (!StringUtils.isEmpty(szTimeZone)) {
			TimeZone timeZone = TimeZone.getTimeZone(szTimeZone);
			Log.d(".........", String.format("SCHEDULE RECORD READ UTC %s %s -> (%d)", szTimeZone, timeZone.getID(), -timeZone.getRawOffset()));
			dd = DateUtil.addMillis(dt, -timeZone.getRawOffset());
		}
		return dd;
	}

	public static Date toLocalZone(Date dt, String szTimeZone) {
		Date dd = dt;
		if (!StringUtils.isEmpty(szTimeZone)) {
			TimeZone timeZone = TimeZone.getTimeZone(szTimeZone);
			Log.d(".........", String.format("SCHEDULE RECORD READ LOCAL %s %s -> (%d)", szTimeZone, timeZone.getID(), timeZone.getRawOffset()));
			dd = DateUtil.addMillis(dt, timeZone.getRawOffset());
		}
		return dd;
	}

	
	public static String formatRelative(Date d) {		
		String amPm = "a ";
		if (null == d || EMPTY_DATE == d) return "";

		Date now = new Date();

		String fmt = "MM/dd HH:mm";
		// The same day shows only the time with an AM/PM marker. Another year shows the date
		// alone. Otherwise it shows month, day and 24-hour time.
		if (dayNumber(d) == dayNumber(now)) fmt = amPm + "hh:mm";
		else if (d.getYear() != now.getYear()) fmt = "yyyy/MM/dd";
		
		return formatDate(d, fmt);
	}

	 public static String  formatDuration(Date d) {
			if (null == d || EMPTY_DATE == d) return "";
			
			String fmt = "m:ss"; // 분(m):초(s)
			if (d.getHours() > 0) fmt = "h:m:ss"; // 시:분:초
		    return formatDateNoLocale(d, fmt);
	 }

	
	/**
	 * toLocalTime and toUtcTime shift by the same raw offset in opposite directions, so each
	 * undoes the other.
	 */
	public static Date toLocalTime(Date d) {
		return DateUtil.addMillis(d, java.util.TimeZone.getDefault().getRawOffset());
	}
	
	public static Date toUtcTime(Date d) {
		return DateUtil.addMillis(d, -java.util.TimeZone.getDefault().getRawOffset());
	}

}
