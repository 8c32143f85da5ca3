package net.velrirel.framework.calendar;

import android.content.Context;

import app.activesync.calendar.RecurrencePattern;
import app.activesync.calendar.RecurrenceRule;
import app.activesync.calendar.WeekdayMask;
import net.velrirel.story.recorder.R;

/**
 * Describes a recurrence rule in one line, e.g. "Every 2 weeks (Mon, Wed)". count is the interval,
 * weekDay the WeekdayMask bits, as the editor and RecurrenceExpander use them.
 */
public class RecurrenceFormatter {
	private static final int[] DAY_NAMES = {
			R.string.CODE_SUNDAY, R.string.CODE_MONDAY, R.string.CODE_TUESDAY, R.string.CODE_WEDNESDAY,
			R.string.CODE_THUSDAY, R.string.CODE_FRIDAY, R.string.CODE_SATURDAY };
	private static final int[] DAY_FLAGS = {
			WeekdayMask.DAY_1, WeekdayMask.DAY_2, WeekdayMask.DAY_3, WeekdayMask.DAY_4,
			WeekdayMask.DAY_5, WeekdayMask.DAY_6, WeekdayMask.DAY_7 };

	private final Context context;

	public RecurrenceFormatter(Context context) {
		this.context = context;
	}

	/** Returns "" when there is no rule or it is of type none. */
	public String GetRecurrenceString(RecurrenceRule rule) {
		if (rule == null || rule.frequency < 0 || rule.frequency >= RecurrencePattern._NONE.ordinal()) {
			return "";
		}
		int every = Math.max(rule.count, 1);
		RecurrencePattern pattern = RecurrencePattern.values()[rule.frequency];
		String text;
		switch (pattern) {
			case _DAILY:
				text = every == 1 ? context.getString(R.string.DAY_FREQUENCY_TAG) : context.getString(R.string.DAYS_FREQUENCY_TAG, every);
				break;
			case _WEEKLY:
				text = every == 1 ? context.getString(R.string.WEEK_FREQUENCY_TAG) : context.getString(R.string.WEEKS_FREQUENCY_TAG, every);
				StringBuilder days = new StringBuilder();
				for (int i = 0; i < DAY_FLAGS.length; i++) {
					if ((rule.weekDay & DAY_FLAGS[i]) != 0) {
						days.append(days.length() > 0 ? ", " : "").append(context.getString(DAY_NAMES[i]));
					}
				}
				if (days.length() > 0) {
					text += " (" + days + ")";
				}
				break;
			case _MONTHLY:
			case _MONTHLYDAY:
				text = every == 1 ? context.getString(R.string.MONTH_FREQUENCY_TAG) : context.getString(R.string.MONTHS_FREQUENCY_TAG, every);
				break;
			default:
				text = every == 1 ? context.getString(R.string.YEAR_FREQUENCY_TAG) : context.getString(R.string.YEARS_FREQUENCY_TAG, every);
				break;
		}
		return text;
	}
}
