/*
 * Draws the hour ruler of a day view: a half-hour grid of lines, a gripper strip for each day
 * column, and 12-hour labels with AM/PM markers. The constructor and initialize set up the paints
 * and convert the command width and hour spacing to density-scaled pixels. onMeasure then takes
 * the display width, sizes the height to the full hour range and divides the remaining width among
 * the day columns. onDraw relies on the width, height and column width that onMeasure stores.
 */
package app.calendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import net.velrirel.story.recorder.R;

public class HourRuler extends View {

	public static int DEFAULT_HOUR_HEIGHT = 24;
	public static int DEFAULT_COMMAND_WIDTH = 42;
	public static int DEFAULT_GRIPPER_WIDTH = 5;

	protected int  hourHeight;
	protected int  gripperWidth;
	protected int  commandWidth;
	protected int  topOffset;
	protected int  dayColumnWidth;
	protected int  appointDays;
	protected int  gridLineCount;
	protected int  startHour;
	protected int  endHour;

	Context context;
	
	Paint gripperPaint;		
	Paint linePaint;
	Paint hourPaint;
	Paint halfHourPaint;
	
	int width = 0 , height = 0;
	public HourRuler(Context context)
	{
		super(context);

		// These values are provisional. initialize replaces commandWidth and hourHeight with
		// dip-scaled sizes, while gridLineCount and endHour keep the unscaled 48 and 24.
		commandWidth  = DEFAULT_COMMAND_WIDTH * 2; 
		hourHeight    = DEFAULT_HOUR_HEIGHT;
		gripperWidth  = DEFAULT_GRIPPER_WIDTH;
		topOffset     = 0;
		dayColumnWidth  = 100;
		appointDays    = 1;
		gridLineCount = hourHeight * 2;
		startHour = 0;
		endHour = hourHeight;

		initialize(context);
	}
	
	public void setAppointDays(int days) {
		appointDays = days;
	}

	public void setGripper(int width) {
		gripperWidth = width;
	}

	public void setHourHeight(int height) {
		hourHeight = height;
	}

	public void setCommandWidth(int nWidth) {
		commandWidth = nWidth;
	}

	protected void drawPeriodLabel(int nSlot, Canvas canvas) {
		String szPeriod;
		String szPeriods[] = { "AM", "PM" };

		// Hours from noon onward get PM; for example, startHour 0 and nSlot 13 give PM.
		if (startHour + nSlot >= 12)
			szPeriod = szPeriods[1];
		else
			szPeriod = szPeriods[0];

		int hour_width = commandWidth / 2 + 2 * DEFAULT_GRIPPER_WIDTH;
		// The marker sits halfway into each hour's first grid step, with its baseline six pixels
		// lower.
		int hour_height = nSlot * 2 * hourHeight + hourHeight / 2;

		canvas.drawText(szPeriod, hour_width, hour_height + 6, halfHourPaint);
	}

	protected void drawHourLabel(int nSlot, Canvas canvas) {

		int nCurrent = nSlot + startHour;
		// Converts to 12-hour form: 0 and 12 become 12, and 13 becomes 1.
		if ((nCurrent % 12) != 0)
			nCurrent = nCurrent % 12;
		else
			nCurrent = 12;

		String szText = String.format("%d", nCurrent);
		Rect bounds = new Rect();
		hourPaint.getTextBounds(szText, 0, szText.length(), bounds);

		int hour_width = commandWidth / 2 + DEFAULT_GRIPPER_WIDTH;

		// Centres the digits vertically on the half-hour line, which lies one hourHeight below the
		// hour's full-width line.
		int hour_height = hourHeight
				+ nSlot * 2 * hourHeight + bounds.height() / 2;

		canvas.drawText(szText, hour_width, hour_height, hourPaint);

	}

	public void initialize(Context context) {
		this.context = context;
		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(R.color.line));
		
		gripperPaint = new Paint();
		gripperPaint.setColor(getResources().getColor(R.color.gripper));
		

		hourPaint = new Paint();
		hourPaint.setColor(getResources().getColor(R.color.hour));
		hourPaint.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 18, getResources()
						.getDisplayMetrics()));
		hourPaint.setTextAlign(Paint.Align.RIGHT);

		halfHourPaint = new Paint();
		halfHourPaint.setColor(getResources().getColor(R.color.halfline));
		halfHourPaint.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 9, getResources()
						.getDisplayMetrics()));

		commandWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, DEFAULT_COMMAND_WIDTH,
				getResources().getDisplayMetrics());
		
		hourHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, DEFAULT_HOUR_HEIGHT,
				getResources().getDisplayMetrics());

	}
	
	public int getCommandWidth()
	{
		return commandWidth;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Full-width lines on the hour, short lines on the half hour
		for (int i = 0; i < gridLineCount; i++) {
			int x_from, x_to;

			// Each grid step is hourHeight pixels, so an hour spans two steps. With commandWidth
			// 84, a half-hour tick runs from x 63 to 84.
			if (i % 2 == 0) {
				x_from = 0;
				x_to = width;
			} else {
				x_to = commandWidth;
				x_from = x_to / 4 * 3;
			}
		
			canvas.drawLine(x_from, i * hourHeight + topOffset, x_to,
					i * hourHeight + topOffset, linePaint);
		}
		// The closing line is drawn one pixel higher so that it lands inside the measured height.
		canvas.drawLine(0, gridLineCount*hourHeight + topOffset-1, width, gridLineCount*hourHeight + topOffset-1,
				linePaint);

		for (int i = 0; i < appointDays ; i++) {
			Rect rect = new Rect();

			// One gripper strip, gripperWidth pixels wide, marks the left edge of each day column.
			rect.set(commandWidth + i * dayColumnWidth, topOffset,
					commandWidth + i * dayColumnWidth + gripperWidth,
					height - topOffset);

			canvas.drawRect(rect, gripperPaint);
		}

		for (int i = 0; i < gridLineCount / 2; i++) {
			drawHourLabel(i, canvas);
			drawPeriodLabel(i, canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		width = display.getWidth();
		height = topOffset + ((endHour-startHour) * hourHeight) * 2;
		
		// For example, display width 1080, commandWidth 126 and two days give 477-pixel columns;
		// the measure specs passed in do not change the result.
		dayColumnWidth = (int) Math.floor((double)(width - commandWidth)
				/ (double) appointDays);

		setMeasuredDimension(width, height);
	}
}
