package app.calendar.view;

import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;

/**
 * Converts a solar date to the lunar calendar through ICU's Chinese calendar.
 */
public class LunarCalculator {
	/**
	 * @param year  years since 1900, as Date.getYear() gives them
	 * @param month month of the year, 1 to 12
	 * @param day   day of the month
	 * @return converted 1 when converted, month the lunar month (1 to 12) and day the lunar day
	 */
	public SlotSpan toLunar(int year, int month, int day) {
		SlotSpan lunar = new SlotSpan();
		ChineseCalendar chinese = new ChineseCalendar();
		chinese.setTimeInMillis(new GregorianCalendar(year + 1900, month - 1, day, 12, 0).getTimeInMillis());
		lunar.converted = 1;
		lunar.month = chinese.get(ChineseCalendar.MONTH) + 1;
		lunar.day = chinese.get(ChineseCalendar.DAY_OF_MONTH);
		return lunar;
	}
}
