/*
 * Renders a swipeable calendar strip that shows either one row of dates per week or a six-row
 * month grid. Each mode is backed by a ViewPager holding three reusable CalendarPage tables. Setup
 * runs in order: the constructor inflates the header and creates the empty pages, SetWeekHeader
 * stores the display size, mode and start weekday, and SwitchPanelInitial fills the week pages and
 * then the month pages with day cells. nWeekdayHeaderType picks the active pager and adapter,
 * while dtNow and dtSelect carry the navigated and selected dates across mode switches. After a
 * swipe, every page shifts by a week or a month and the pager returns to its middle page, so three
 * pages stand in for an unbounded range; clicking a cell highlights it and reports it, with the
 * current mode, through the ViewSelectListener.
 */
package net.velrirel.framework.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.calendar.view.WeekDefaults;
import app.util.DateUtil;

import net.velrirel.framework.controls.ViewSelectListener;

import java.util.ArrayList;
import java.util.Date;

import net.velrirel.story.recorder.R;

public class CalendarLayout extends LinearLayout {
	/**
	 * One table of DayCellView rows, six for a month or one for a week. Each cell's tag holds its
	 * Date, and SetDate and SelectDate walk the rows to relabel or find cells by that tag, so the
	 * cells must first exist through SetMonthday or SetWeekday.
	 */
	public class CalendarPage extends TableLayout {

		/**
		 * Listener set by SetMonthday or SetWeekday; SelectedView reports clicks to it and skips
		 * reporting while it is null.
		 */
		protected ViewSelectListener	itemBridge;
		/**
		 * Reference date of the page. Its month decides which cells are drawn in the lighter
		 * color, and the outer class reads it through GetDate as the page's position.
		 */
		protected Date		dtNow = DateUtil.LOADED_AT;
		protected DayCellView	selectView = null;
		private int		nWeekDayCount = WeekDefaults.DAYS_IN_WEEK;			// 최대 요일 수(0:일요일, 6:토요일)
		/**
		 * Weekday offset of the first column, as passed to SetMonthday or SetWeekday. SetDate adds
		 * it to each column index, so the dates it relabels line up with the columns those methods
		 * built.
		 */
		private int		nStartWeekDay = 0;
		private int		nEndWeekDay = nWeekDayCount;
		/**
		 * Colors are resolved once from resources when the page is constructed: gray for dates in
		 * the page's month, light gray for neighboring months, black for the selected cell, and
		 * todaycolor as the background of today's cell.
		 */
		int	defaultColor = getResources().getColor(R.color.gray);
		int selectColor = getResources().getColor(R.color.black);
		int lightColor = getResources().getColor(R.color.lightgray);
		int todayColor = getResources().getColor(R.color.todaycolor);
		
		public CalendarPage(Context context) {
			this(context, null);
		}

		public CalendarPage(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}
		
		private void init(){

		}

		/**
		 * Moves the highlight to v. The previously selected cell gets back the light or default
		 * text color, chosen by comparing its tagged month with dtNow's month, and loses its
		 * underline; only text color and underline change, so today's background stays. The
		 * listener is then told about v together with the outer view's current mode.
		 */
		private void SelectedView(DayCellView v) {
			Date	dt = (Date)v.getTag();
			if(selectView != null && dtNow != null){
				if (dtNow.getMonth() != ((Date)selectView.getTag()).getMonth()) { 
					selectView.setTextColor(lightColor);
				}else{
					selectView.setTextColor(defaultColor);	
				}				
				selectView.setUnderlineVisibility(View.INVISIBLE);
			}
			selectView = v;
			selectView.setTextColor(selectColor);
			selectView.setUnderlineVisibility(View.VISIBLE);
				
			if(itemBridge != null){
				itemBridge.selectView(v, nWeekdayHeaderType);
			}			
		}
		
		/**
		 * 요일 리스트 초기화
		 */
		public void Clear(){
			removeAllViews();
		}
		
		public Date GetDate(){
			return dtNow;
		}

		/**
		 * Falls back to the page date when no cell is selected, unlike the outer getSelectDate,
		 * which returns null then.
		 */
		public Date GetSelectDate(){
			return selectView == null?GetDate():(Date)selectView.getTag();
		}
		
		public DayCellView GetSelectView(){
			return selectView;
		}
			
		/**
		 * Finds the cell whose tagged date has the same DateUtil.dayNumber as dt and selects it;
		 * if no cell matches, the selection stays as it was. The break only ends the scan of the
		 * current row.
		 */
		public void SelectDate(Date dt){
			int nAgo = DateUtil.dayNumber(dt);
			
			for(int i = 0;i < getChildCount();i++){
				TableRow tr = (TableRow)getChildAt(i);

				for(int j = 0;j < tr.getChildCount();j++){
					DayCellView tv = (DayCellView)tr.getChildAt(j);
					Date dt1 = (Date)tv.getTag();
					int nAgo1 = DateUtil.dayNumber(dt1);
					if(nAgo == nAgo1){
						SelectedView(tv);
						break;
					}
				}
			}
		}
		

		/**
		 * Moves the page by whole weeks and relabels the existing cells without rebuilding them.
		 * dtNow first moves to the Sunday of its week plus nDays: for a Wednesday (getDay 3) and
		 * nDays 7 it gains 4 days and lands on the following Sunday, and with -7 it loses 10 days
		 * and lands on the previous Sunday. Each cell then shows dtNow + 7 * row + nStartWeekDay +
		 * column.
		 */
		public void SetDate(int nDays){
			Date	dt = DateUtil.LOADED_AT;
			
			dtNow = DateUtil.addDays(dtNow, nDays - dtNow.getDay());
			// Any selection is dropped, since the cells now hold other dates.
			selectView = null;
			
			int nAgo = DateUtil.dayNumber(dtNow);
			int nAgoToday = DateUtil.dayNumber(dt);
			
			for(int i = 0;i < getChildCount();i++){
				TableRow tr = (TableRow)getChildAt(i);
				for(int j = 0;j < tr.getChildCount();j++){
					DayCellView tv = (DayCellView)tr.getChildAt(j);
					Date dt1 = DateUtil.addDays(dtNow, nWeekDayCount * i + (nStartWeekDay + j));
					// Today's cell gets the highlight background; every other cell is reset to
					// transparent, because the same cells are reused for other dates.
					if(nAgoToday == DateUtil.dayNumber(dt1)){
						tv.setUnderlineVisibility(View.INVISIBLE);
						tv.setTextColor((dtNow.getMonth() != dt1.getMonth()?lightColor:defaultColor));		
						tv.setBackgroundColor(todayColor);						
					}else {
						tv.setTextColor((dtNow.getMonth() != dt1.getMonth()?lightColor:defaultColor));
						tv.setBackgroundColor(Color.TRANSPARENT);
						tv.setUnderlineVisibility(View.INVISIBLE);
					}
					tv.setText(String.format("%d", dt1.getDate()));
					// The tag is what SelectDate, SelectedView and the outer class read back as
					// the cell's date, so it is replaced together with the text.
					tv.setTag(dt1);					
				}
			}
		}

		/**
		 * Relabels the existing cells around dt. dtNow becomes dt itself, so its month decides the
		 * light-colored cells, while the first cell sits nStartWeekDay days after the Sunday on or
		 * before dt. For a month grid whose dt is a Thursday the 1st, the first row starts four
		 * days earlier, on the last Sunday of the previous month.
		 */
		public void SetDate(Date dt, Date today){
			dtNow = dt;
			selectView = null;
			int nDays = dtNow.getDay();
			Date	dt1 = DateUtil.addDays(dtNow, -nDays);
			Date	dtToday = DateUtil.LOADED_AT;
			
			int nAgo = DateUtil.dayNumber(today == null?dtNow:today);
			int nAgoToday = DateUtil.dayNumber(dtToday);
			
			for(int i = 0;i < getChildCount();i++){
				TableRow tr = (TableRow)getChildAt(i);
				for(int j = 0;j < tr.getChildCount();j++){
					DayCellView tv = (DayCellView)tr.getChildAt(j);
					Date dt2 = DateUtil.addDays(dt1, nWeekDayCount * i + (nStartWeekDay + j));
					if(nAgoToday == DateUtil.dayNumber(dt2)){
						tv.setUnderlineVisibility(View.INVISIBLE);
						tv.setTextColor((dtNow.getMonth() != dt2.getMonth()?lightColor:defaultColor));		
						tv.setBackgroundColor(todayColor);						
					}else {
						tv.setTextColor((dtNow.getMonth() != dt2.getMonth()?lightColor:defaultColor));
						tv.setBackgroundColor(Color.TRANSPARENT);
						tv.setUnderlineVisibility(View.INVISIBLE);
					}
					tv.setText(String.format("%d", dt2.getDate()));
					tv.setTag(dt2);					
				}
			}
		}

		/**
		 * Builds the month grid: six rows of cells for weekday indices nStartDay up to nEndDay,
		 * counted from the Sunday on or before dt, with each cell's click wired to SelectedView.
		 * Width is shared with integer division, so 480 px over columns 0 to 7 gives 68 px each,
		 * and each row gets wHeight / 6. nEndDay must exceed nStartDay, or the width division
		 * throws. Rows are appended after any existing children, so a page is filled once or after
		 * Clear.
		 */
		public void SetMonthday(int nStartDay, int nEndDay, Date dt, int wWidth, int wHeight, ViewSelectListener bridge) {
			Context context = getContext();
			itemBridge = bridge;
			dtNow = dt;
			int i,j;
			nStartWeekDay = nStartDay;
			nEndWeekDay = nEndDay;
			selectView = null;			
			Date	dt1 = DateUtil.addDays(dtNow, -dtNow.getDay());
			
			Date	dtToday = DateUtil.LOADED_AT;
			int nWidth = wWidth / (nEndWeekDay - nStartDay);
			int nHeight = wHeight / 6;
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			int nAgo = DateUtil.dayNumber(CalendarLayout.this.dtSelect);
			int nAgoToday = DateUtil.dayNumber(dtToday);
			
			for(i = 0;i < 6;i++){//lines			
				TableRow tr = new TableRow(context);//Day line 구성
				tr.setLayoutParams(lp);
				for(j = nStartDay;j < nEndDay;j++){
					DayCellView tv = new DayCellView(context);
					tv.create(nWidth, nHeight, nFontSize);
					
					// Column j maps straight to a day offset from that Sunday, so j = 0 is Sunday
					// and row i adds i whole weeks.
					Date dt2 = DateUtil.addDays(dt1, nWeekDayCount * i + j);

					if(nAgoToday == DateUtil.dayNumber(dt2)){
						tv.setUnderlineVisibility(View.INVISIBLE);
						tv.setTextColor((dtNow.getMonth() != dt2.getMonth()?lightColor:defaultColor));		
						tv.setBackgroundColor(todayColor);						
					}else{
						tv.setTextColor((dtNow.getMonth() != dt2.getMonth()?lightColor:defaultColor));
						tv.setBackgroundColor(Color.TRANSPARENT);
					}
					tv.setText(String.format("%d", dt2.getDate()));
					tv.setTag(dt2);
					tv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v){
							SelectedView((DayCellView)v);
						}
					});

					
					tr.addView(tv);
				}
				addView(tr);
			}			
		}
		
		/**
		 * Builds the single row of a week page the same way as SetMonthday, but each cell takes
		 * the full wHeight and only one row of dates from the Sunday on or before dt is made.
		 * WorkHeaderInitial calls it with the week pager's height; like SetMonthday it appends, so
		 * it runs once per page.
		 */
		public void SetWeekday(int nStartDay, int nEndDay, Date dt, int wWidth, int wHeight, ViewSelectListener bridge) {
			Context context = getContext();
			itemBridge = bridge;
			dtNow = dt;
			int i,j;
			selectView = null;
			nStartWeekDay = nStartDay;
			nEndWeekDay = nEndDay;

			Date	dt1 = DateUtil.addDays(dtNow, -dtNow.getDay());
			
			Date	dtToday = DateUtil.LOADED_AT;
			int nWidth = wWidth / (nEndWeekDay - nStartDay);

			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			int nAgo = DateUtil.dayNumber(CalendarLayout.this.dtSelect);
			int nAgoToday = DateUtil.dayNumber(dtToday);
			
			for(i = 0;i < 1;i++){//lines			
				TableRow tr = new TableRow(context);//Day line 구성
				tr.setLayoutParams(lp);
				for(j = nStartDay;j < nEndDay;j++){//일주일에 해당하는 date column
					DayCellView tv = new DayCellView(context);
					tv.create(nWidth, wHeight, nFontSize);
					
					Date dt2 = DateUtil.addDays(dt1, nWeekDayCount * i + j);

					if(nAgoToday == DateUtil.dayNumber(dt2)){
						tv.setUnderlineVisibility(View.INVISIBLE);
						tv.setTextColor((dtNow.getMonth() != dt2.getMonth()?lightColor:defaultColor));		
						tv.setBackgroundColor(todayColor);						
					}else{
						// Cells outside dtNow's month are drawn lighter, since a week can span two
						// months.
						if(dtNow.getMonth() != dt2.getMonth()){
							tv.setTextColor(lightColor);
							tv.setBackgroundColor(Color.TRANSPARENT);
						}else{
							tv.setTextColor(defaultColor);							
							tv.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					tv.setText(String.format("%d", dt2.getDate()));
					tv.setTag(dt2);
					tv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v){
							SelectedView((DayCellView)v);
						}
					});

					tr.addView(tv);
				}
				addView(tr);
			}						
		}
	}
	
	/**
	 * Row heights in dp, turned into pixels with TypedValue.applyDimension: one week row, and one
	 * of the six month rows (6 × 41 dp for the grid).
	 */
	public final static int	WEEK_DATE_HEIGHT = 52;
	public final static int	MONTH_DATE_HEIGHT = 41;
	
	private int	nPageSelected = 0;
	private int	nWeekdayHeaderType = 3;	// 0, 1: week, 2: hidden, 3: month
	/**
	 * Defaults until SetWeekHeader stores the real size. The width less commandWidth is split
	 * among the header labels and the cells.
	 */
	protected int	displayHeight = 640;
	protected int displayWidth = 480;
	protected int	hFontSize = 12;
	protected int	nFontSize = 21;

	/**
	 * The navigated date. It is refreshed from the current page after each swipe and seeds the
	 * page dates on a mode switch.
	 */
	protected Date	dtNow;
	/**
	 * Chain assignment: dtSelect and dtNow start as the same Date object created at construction.
	 */
	protected Date	dtSelect = dtNow = new Date();
	protected TextView	todayText;
	/**
	 * Receives cell selections. The same listener is handed to every page when its cells are
	 * built, so setBridge afterwards only changes the outer class's own calls.
	 */
	protected ViewSelectListener	itemBridge;
	
	protected LinearLayout	headerLayout;
	protected LinearLayout	weekdayLayout;
	protected FrameLayout	headerToday;
	protected LinearLayout	bodyLayout;
	/**
	 * Index the pagers are held at. SetWeekHeader and TodayNavigate set it to pageCount / 2, the
	 * middle of three pages, and the page-change handlers compare swipes against it.
	 */
	private int	currentPage = 0;
	private ViewPager viewWeekPager;
	private ViewPager viewMonthPager;
	private CalendarPagerAdapter pagerWeekAdapter;
	private CalendarPagerAdapter pagerMonthAdapter;
	/**
	 * Number of pages in each adapter. The swipe handling keeps the middle one shown, so index 1
	 * is the current period and 0 and 2 are its neighbors.
	 */
	private int pageCount = 3;//CONST LAYOUT COUNT
	private int nStartDay = 0;	// 시작 요일(index)
	protected int weekdays = WeekDefaults.DAYS_IN_WEEK;			// 전체 요일 수
	/**
	 * Width reserved beside the calendar, subtracted from displayWidth before it is split among
	 * columns; this class never assigns it, so it stays 0.
	 */
	private int commandWidth = 0;
	/**
	 * Shows the tapped button's label as a short toast.
	 */
	private View.OnClickListener mPagerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String text = ((Button) v).getText().toString();
			Toast.makeText(getContext().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
	};
	
	public CalendarLayout(Context context) {
		this(context, null);
	}

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Tests whether dt falls in the nDays-long span that starts at the Sunday on or before the
	 * current page's date, with the end excluded. With the page on Wednesday the 10th and nDays 7,
	 * the span runs from Sunday the 7th up to, but not including, Sunday the 14th.
	 */
	private boolean IsTodayInclude(Date dt, int nDays) {
		Date	dtStart = getCurrentDate();
		Date dtFirst = DateUtil.addDays(dtStart, -dtStart.getDay());//첫번째 요일 일요일에 해당
		
		
		return dtFirst.getTime() <= dt.getTime() && DateUtil.addDays(dtFirst, nDays).getTime() > dt.getTime();
	}

	/**
	 * Gives the month pages consecutive months starting at dt and fills each with six rows of
	 * cells, 6 × 41 dp high in total. It then shows page currentPage and notifies the adapter.
	 */
	private void MonthHeaderInitial(int nStartDay, int nEndDay, Date dt){
		Resources r = getResources();
		int hFontHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MONTH_DATE_HEIGHT, r.getDisplayMetrics());
		int hbody = hFontHeight * 6;
				
		for(int i = 0;i < pageCount;i++){
			CalendarPage tv = pagerMonthAdapter.GetPosition(i);
			Date dt1 = DateUtil.addMonths(dt, i);
			
			tv.SetMonthday(nStartDay, nEndDay, dt1, displayWidth - commandWidth, hbody, itemBridge);
		}

		viewMonthPager.setCurrentItem(currentPage);
		pagerMonthAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Creates the empty month pages; they stay without cells until MonthHeaderInitial runs.
	 */
	private void MonthPagerLayoutInitial(){
		for(int i = 0;i < pageCount;i++){
			CalendarPage table = new CalendarPage(viewMonthPager.getContext());
			table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			pagerMonthAdapter.AddLayout(table);
		}

	}

	/**
	 * Empties the tables of the pager for the current mode, leaving the pages themselves in the
	 * adapter.
	 */
	private void PagerLayoutClear(){
		CalendarPagerAdapter pager = getCurrentAdapter();
		
		for(int i = 0;i < pageCount;i++){
			CalendarPage layout = pager.GetPosition(i);
			layout.Clear();
		}
	}
	
	/**
	 * Does the same as PagerLayoutClear.
	 */
	private void PagerLayoutSwitch(){
		CalendarPagerAdapter pager = getCurrentAdapter();
		
		for(int i = 0;i < pageCount;i++){
			CalendarPage layout = pager.GetPosition(i);
			layout.Clear();
		}
	}
	/**
	 * Sizes the month pager to six rows, builds its pages around dtSelect's month, and returns the
	 * body height in pixels. dtNow becomes the 1st of that month, and when the loaded date's day
	 * of month is past the 1st, the selection moves to the same day in that month: with the loaded
	 * date on the 15th and dtSelect in March, March 15 is selected. A day past the month's end
	 * carries into the next month through addDays. The pages then cover the previous, current and
	 * next month.
	 */
	private int MonthInitial(){
		Resources r = getResources();
		int hFontHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MONTH_DATE_HEIGHT, r.getDisplayMetrics());
		int hbody = hFontHeight * 6;
		
		viewMonthPager.getLayoutParams().height = hbody;
		
		dtNow = dtSelect;		
		dtNow = new Date(dtNow.getYear(), dtNow.getMonth(), 1);
		Date	dt = dtNow;
		if(DateUtil.LOADED_AT.getDate() - 1 > 0){
			SetSelectDate(DateUtil.addDays(dtNow, DateUtil.LOADED_AT.getDate() - 1));
		}
		Date	dtStart = DateUtil.addMonths(dt, -pageCount/2);		

		MonthHeaderInitial(0, 7, dtStart);
		
		return hbody;
	}
	
	/**
	 * Opens the more menu anchored at v and shows a toast with the chosen item's title; returning
	 * true marks the click as handled.
	 */
	private void PopupMenuMore(View v){
		PopupMenu popup = new PopupMenu(getContext(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_more_menu, popup.getMenu());
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Toast.makeText(getContext(), "You Clicked : " + item.getTitle(), Toast.LENGTH_SHORT).show();
				
				return true;
			}
			
		});
		
		popup.show();//showing popup menu 
	}
	
	/**
	 * Shows the year and month of a date inside the current page. In month mode that date is 21
	 * days past the page date, which stays in the same month when the page holds the 1st, as
	 * MonthInitial and TodayNavigate set it. In week mode it is weekdays / 2 days past the page
	 * date, the middle of the week, so a seven-day week from Sunday January 29 shows February
	 * through Wednesday February 1.
	 */
	private void SetHeaderDate(){
		Date dt = DateUtil.addDays(getCurrentDate(), nWeekdayHeaderType == 3? 21 : weekdays/2);
		todayText.setText(DateUtil.formatDate(dt, "yyyy/M"));
	}
	
	private void SetHeaderVisibility(int nVisible){

		headerLayout.setVisibility(nVisible);
	}
	
	/**
	 * Toggles between week (1) and month (3) mode, with any other value going to week. It then
	 * rebuilds the weekday labels and relabels the now visible pager's pages around dtNow or
	 * dtSelect. getCurrentPager is read after the type changes, so it returns the pager just made
	 * visible.
	 */
	private void SwitchNavigate(){
		if(nWeekdayHeaderType == 1){
			nWeekdayHeaderType = 3;
			viewWeekPager.setVisibility(View.GONE);
			viewMonthPager.setVisibility(View.VISIBLE);			
		}else{
			nWeekdayHeaderType = 1;
			viewMonthPager.setVisibility(View.GONE);
			viewWeekPager.setVisibility(View.VISIBLE);			
		}
		
		if(nWeekdayHeaderType == 3){
			Resources r = getResources();
			int hFontHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MONTH_DATE_HEIGHT, r.getDisplayMetrics());
			
			//SetMonthHeader
			WeekHeaderInitial(0, 7);

			getCurrentPager().getLayoutParams().height = hFontHeight * 6;
			
			// Month pages get the previous, current and next month from the 1st of dtNow's month,
			// using i - 1 over three pages. The loaded date's day of month becomes the selection,
			// as in MonthInitial.
			dtNow = new Date(dtNow.getYear(), dtNow.getMonth(), 1);
			Date	dt = dtNow;
			if(DateUtil.LOADED_AT.getDate() - 1 > 0){
				SetSelectDate(DateUtil.addDays(dtNow, DateUtil.LOADED_AT.getDate() - 1));
			}			
			
			int	nCount = pagerMonthAdapter.getCount();
			for(int i = 0;i < nCount;i++){
				CalendarPage tv = pagerMonthAdapter.GetPosition(i);
				tv.SetDate(DateUtil.addMonths(dt, i - 1), null);
			}

			if(itemBridge != null){
				itemBridge.selectView(getCurrentSelectView(), nWeekdayHeaderType);
			}				
			
		}else{
			Resources r = getResources();
			int hFontHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WEEK_DATE_HEIGHT, r.getDisplayMetrics());

			// Week labels start at column nStartDay - 1 and run for weekdays columns, matching the
			// cells built by WeekInitial.
			WeekHeaderInitial(nStartDay - 1, nStartDay - 1 + weekdays);
			getCurrentPager().getLayoutParams().height = hFontHeight;
			// The week pages are centered on the Sunday on or before dtSelect, one week apart.
			dtNow = dtSelect;
			Date	dt = DateUtil.addDays(dtNow, -dtNow.getDay());			
			SetSelectDate(dt);

			int	nCount = pagerWeekAdapter.getCount();
			for(int i = 0;i < nCount;i++){
				CalendarPage tv = pagerWeekAdapter.GetPosition(i);
				tv.SetDate(DateUtil.addDays(dt, (i - 1)*7), null);
			}
			
			if(itemBridge != null){
				itemBridge.selectView(null, nWeekdayHeaderType);
			}				
		}
		SetHeaderDate();
	}
	
	/**
	 * Rebuilds the row of weekday labels for columns nStartDay up to nEndDay, each (displayWidth -
	 * commandWidth) / count pixels wide. i % 7 maps columns past Saturday back onto the week, so
	 * column 8 reads Monday. Sunday labels are red and Saturday labels blue. Equal start and end
	 * values divide by zero.
	 */
	private void WeekHeaderInitial(int nStartDay, int nEndDay){
		Context	context = getContext();
		String[] days = GetDayOfWeeks(context);
		int nWidth;
		if(weekdayLayout.getChildCount() > 0){
			weekdayLayout.removeAllViews();
		}

		int	nCount = Math.abs(nEndDay - nStartDay);
		nWidth = (displayWidth - commandWidth)/ nCount;
		for(int i = nStartDay;i < nEndDay;i++){
			TextView	d = new TextView(context);
			d.setHeight(displayHeight);
			d.setWidth(nWidth);
			d.setGravity(Gravity.CENTER);
			d.setTextSize(hFontSize);
			int	n = i % 7;
			if(i % 7 == 0)
				d.setTextColor(Color.RED);
			else if(i % 7 == 6)
				d.setTextColor(Color.BLUE);			
			d.setText(days[n]);
			weekdayLayout.addView(d);					
		}
	}

	/**
	 * Builds the week pages around the Sunday on or before dtSelect, which also becomes the
	 * selected date, and returns one week row's height in pixels. Columns start at nStartDay - 1,
	 * the same offset SetWeekHeader and SwitchNavigate use for the labels.
	 */
	private int WeekInitial(){
		Resources r = getResources();
		int hFontHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WEEK_DATE_HEIGHT, r.getDisplayMetrics());
		int	nStartDate = nStartDay - 1;//-1 for first date for all current Calendar View
		dtNow = dtSelect;
		
		Date	dt = DateUtil.addDays(dtNow, -dtNow.getDay());
		SetSelectDate(dt);
		
										
		Log.d(".............", String.format("WorkHeaderInitial.. %d", 1));
		WorkHeaderInitial((nStartDate), nStartDate + weekdays, dt);			
		Log.d(".............", String.format("WorkHeaderInitial.. %d", 2));

		return hFontHeight;
	}
	
	private void WeekPagerLayoutInitial(){
		for(int i = 0;i < pageCount;i++){
			CalendarPage table = new CalendarPage(viewWeekPager.getContext());
			table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			pagerWeekAdapter.AddLayout(table);
		}
	}
	
	/**
	 * Gives each week page a consecutive week, starting pageCount / 2 weeks before dt, and fills
	 * it with one row of cells as tall as the week pager's layout height. That height must already
	 * be set, as SetWeekHeader does. The pager is then moved to currentPage.
	 */
	private void WorkHeaderInitial(int nStartDate, int nEndDate, Date dt){
		int	nfront = viewWeekPager.getLayoutParams().height;
		int nStartOffset = pageCount/2;
		Date	dtStart = DateUtil.addDays(dt, -7*nStartOffset);
		
		for(int i = 0;i < pageCount;i++){
			CalendarPage tv = pagerWeekAdapter.GetPosition(i);
			Date	dt1= DateUtil.addDays(dtStart, i*7);					
			tv.SetWeekday(nStartDate, nEndDate, dt1, displayWidth - commandWidth, nfront, itemBridge);
		}

		viewWeekPager.setCurrentItem(currentPage);
		pagerWeekAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Only type 1 selects the week adapter; every other type, including 0 and 2, resolves to the
	 * month adapter, and getCurrentPager follows the same rule.
	 */
	private CalendarPagerAdapter getCurrentAdapter(){
		return nWeekdayHeaderType == 1? pagerWeekAdapter : pagerMonthAdapter;
	}
	
	private ViewPager getCurrentPager(){
		return nWeekdayHeaderType == 1? viewWeekPager : viewMonthPager;
	}
		
	/**
	 * Inflates the header layout into this view, finds its parts, and gives each pager its own
	 * adapter with three empty pages. Selecting a page forwards to setWeekPageChanged or
	 * setMonthPageChanged. Cells are created later, so SetWeekHeader and SwitchPanelInitial must
	 * follow before dates are shown.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.with_calendar_header_layout, this, true);
		
		headerToday = (FrameLayout) findViewById(R.id.header_today);
		todayText = (TextView) findViewById(R.id.date_text);
		bodyLayout = (LinearLayout) findViewById(R.id.header_body);
		weekdayLayout = (LinearLayout) findViewById(R.id.header_weekday);
		headerLayout = (LinearLayout) findViewById(R.id.header_layout);
		
		viewWeekPager = (ViewPager) findViewById(R.id.week_pager);
		pagerWeekAdapter = new CalendarPagerAdapter(getContext().getApplicationContext());
		viewWeekPager.setAdapter(pagerWeekAdapter);
		viewWeekPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int n) {
				setWeekPageChanged(n);
			}
			
		});
		
		WeekPagerLayoutInitial();
		
		viewMonthPager = (ViewPager) findViewById(R.id.month_pager);
		pagerMonthAdapter = new CalendarPagerAdapter(getContext().getApplicationContext());
		viewMonthPager.setAdapter(pagerMonthAdapter);
		viewMonthPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int n) {
				setMonthPageChanged(n);
			}
			
		});
		
		MonthPagerLayoutInitial();
	}

	
	/**
	 * A new array is built from string resources on each call; WeekHeaderInitial indexes it with
	 * column % 7.
	 */
	public String[] GetDayOfWeeks(Context context){
		//Calendar Date where 0 == Sunday(startedday)
		String[]	days = new String[]{
				context.getString(R.string.CODE_SUNDAY),
				context.getString(R.string.CODE_MONDAY),
				context.getString(R.string.CODE_TUESDAY),
				context.getString(R.string.CODE_WEDNESDAY),
				context.getString(R.string.CODE_THUSDAY),
				context.getString(R.string.CODE_FRIDAY),
				context.getString(R.string.CODE_SATURDAY)
			};
		return days;
	}
	
	public LinearLayout	GetHeaderLayout(){
		return this.weekdayLayout;
	}
	
	/**
	 * Compares the current page's date with the loaded date after truncating both to the day, so
	 * it is true when that page's reference date is the loaded day.
	 */
	public boolean IsToday(){
		return DateUtil.truncateToDay(getCurrentDate()).equals(DateUtil.truncateToDay(DateUtil.LOADED_AT));
	}

	/**
	 * Switches which pager is visible and stores n as the mode without relabeling any page; 1
	 * shows the week pager and any other value shows the month pager.
	 */
	public void ResetHeaderView(int n){
		if(n == 1){
			viewMonthPager.setVisibility(View.GONE);
			viewWeekPager.setVisibility(View.VISIBLE);			
		}else{
			viewWeekPager.setVisibility(View.GONE);			
			viewMonthPager.setVisibility(View.VISIBLE);
		}
		
		nWeekdayHeaderType = n;		
	}
	
	/**
	 * Stores dt as the selection and highlights its cell on the visible page; a date not shown
	 * there leaves the highlight unchanged.
	 */
	public void SelectDateItem(Date dt){
		dtSelect = dt;
		getCurrentAdapter().GetPosition(getCurrentPager().getCurrentItem()).SelectDate(dt);
	}

	/**
	 * Only the week pager gets the color.
	 */
	public void SetBodyBackgroundColor(int backgroundColor){
		viewWeekPager.setBackgroundColor(backgroundColor);
	}	
	
	/**
	 * Read when cells are created, so it affects pages built after the call, not existing cells.
	 */
	public void SetBodyFontSize(int n){
		nFontSize = n;
	}
	
	/**
	 * Highlights dt on the visible page in month mode only; in other modes nothing happens.
	 */
	public void SetDateNavigate(Date dt){
		if(nWeekdayHeaderType == 3){
			getCurrentAdapter().GetPosition(getCurrentPager().getCurrentItem()).SelectDate(dt);
		}
	}
	
	public void SetHeaderBackgroundColor(int backgroundColor){
		weekdayLayout.setBackgroundColor(backgroundColor);
	}
	
	/**
	 * Read when WeekHeaderInitial creates labels, so it takes effect on the next rebuild.
	 */
	public void SetHeaderFontSize(int n){
		hFontSize = n;
	}
	
	public void SetSelectDate(Date dt){
		dtSelect = dt;
	}
	
	/**
	 * Stores the display size and mode, prepares the weekday labels and pager height for that
	 * mode, and picks the starting selection; the pages get their cells only in
	 * SwitchPanelInitial. Type 2 hides the header and returns before anything else is set.
	 * nStartDay counts from 1, since its column index is nStartDay - 1, with 0 for Sunday.
	 */
	public void SetWeekHeader(int nStartDay, int nEndDay, Date date, int nType, int nWidth, int nHeight, ViewSelectListener bridge) {
		this.displayWidth = nWidth;
		this.displayHeight = nHeight;		
		this.nWeekdayHeaderType = nType;
		
		if(nType == 2){
			SetHeaderVisibility(View.GONE);
			return;
		}
		//주일이 넘어가는 경우를 처리
		int	end = nEndDay % 8;
		if(nStartDay - 1 >= end)
			end += 7;
		this.weekdays = Math.abs(end - (nStartDay -1));
		
		this.itemBridge = bridge;
		dtNow = DateUtil.truncateToDay(date);
		this.nStartDay = nStartDay;
		// The pagers are held on the middle of their three pages.
		currentPage = pageCount/2;//Middle Index for Loading Pages
		Date	dtStart = DateUtil.addDays(dtNow, -currentPage*7);
		
		if(this.nWeekdayHeaderType == 3){
			Resources r = getResources();
			int hFontHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MONTH_DATE_HEIGHT, r.getDisplayMetrics());						
			//SetMonthHeader
			WeekHeaderInitial(0, 7);
			viewMonthPager.getLayoutParams().height = hFontHeight * 6;
			
			SetHeaderVisibility(View.VISIBLE);
			
			// Month mode selects the loaded date's day of month within dtNow's month, or keeps the
			// earlier selection when that day is the 1st.
			Date	dt = new Date(dtNow.getYear(), dtNow.getMonth(), 1);
			if(DateUtil.LOADED_AT.getDate() - 1 > 0){
				dt = DateUtil.addDays(dt, DateUtil.LOADED_AT.getDate() - 1);
				SetSelectDate(dt);
			}
			
		}else if(this.nWeekdayHeaderType == 1 || this.nWeekdayHeaderType == 0){
				Resources r = getResources();
				int hFontHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WEEK_DATE_HEIGHT, r.getDisplayMetrics());		
			
				WeekHeaderInitial(nStartDay - 1, nStartDay - 1 + this.weekdays);
				viewWeekPager.getLayoutParams().height = hFontHeight;
				SetHeaderVisibility(View.VISIBLE);
				
				// Week modes 0 and 1 select the Sunday on or before the given date.
				SetSelectDate(DateUtil.addDays(dtNow, -dtNow.getDay()));
		}else{
			// Any other type still builds the labels, up to end, but hides the header.
			WeekHeaderInitial(nStartDay - 1, end);
			SetHeaderVisibility(View.GONE);
		}
		
	}

	/**
	 * Same as the full overload, using the default display's width and height in pixels.
	 */
	public void SetWeekHeader(int nStartDay, int nEndDay, Date today, int nType, ViewSelectListener bridge) {
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		SetWeekHeader(nStartDay, nEndDay, today, nType, display.getWidth(), display.getHeight(), bridge);
	}
	
	/**
	 * Changes mode only when nHeaderType differs from the current one, and the change itself is
	 * the toggle in SwitchNavigate(); otherwise the current pager is just made visible.
	 */
	public void SwitchNavigate(int nHeaderType){
		Log.d("................",
				String.format("...SwitchNavigate NAVIGATE %d %d -> %s %s ....", 
						nWeekdayHeaderType, 
						nHeaderType, getCurrentDate(), dtNow));		

		if(nWeekdayHeaderType != nHeaderType){
			//Data Update for Changing Calendar Pages with Same Date Set ~!!
			if(nHeaderType != 3){
				dtNow = getCurrentDate();
				View view = getCurrentSelectView();
				if(view != null){
					dtNow = (Date) view.getTag();
				}else{
					Date	today = DateUtil.truncateToDay(DateUtil.LOADED_AT);
					int	n1 = DateUtil.dayNumber(today);
					int	n2 = DateUtil.dayNumber(DateUtil.addMonths(dtNow, 1));
					if(n2 > n1 && n1 >= DateUtil.dayNumber(dtNow)){
						dtNow = DateUtil.addDays(today, 7 - today.getDay());				
					}else if(dtNow.getDay() > 0){
						dtNow = DateUtil.addDays(dtNow, 7 - dtNow.getDay());
					}
				}
			}
			
			SwitchNavigate();
		}else{	
			SwitchVisible(View.VISIBLE);
		}
	}
	
	/**
	 * dt is only written to the log; the switch uses nHeaderType alone.
	 */
	public void SwitchNavigate(int nHeaderType, Date dt){
		Log.d("................",
				String.format("NAVIGATE %d %d -> %s %s ....", 
						nWeekdayHeaderType, 
						nHeaderType, getCurrentDate(), dt));		

		SwitchNavigate(nHeaderType);		
	}
	
	/**
	 * Builds the week pages first, which sets dtSelect to a Sunday, then the month pages from
	 * dtSelect's month, and returns the month body height plus the weekday header's layout height.
	 * SetWeekHeader must run before this, since the week cells take the pager height and both
	 * builders use the stored display size. Both builders append rows, so this runs once.
	 */
	public int SwitchPanelInitial(){
		Log.d(".............", String.format("SwitchPanelInitial.. %d", 1));
		WeekInitial();		
		Log.d(".............", String.format("SwitchPanelInitial.. %d", 2));
		int	hbody = MonthInitial();
		Log.d(".............", String.format("SwitchPanelInitial.. %d", 3));
		
		Log.d(".............", String.format("HEIGHT SWITCH %d %d", hbody, weekdayLayout.getLayoutParams().height));
		
		return hbody + weekdayLayout.getLayoutParams().height;
	}
	
	/**
	 * Only the pager of the current mode is touched, and only when its visibility differs.
	 */
	public void SwitchVisible(int nVisible){
		ViewGroup	viewLayout;
		if(nWeekdayHeaderType == 1){
			if(viewWeekPager.getVisibility() == nVisible)
				return;
			viewLayout = viewWeekPager;
		}else{
			if(viewMonthPager.getVisibility() == nVisible)
				return;			
			viewLayout = viewMonthPager;
		}
		
		viewLayout.setVisibility(nVisible);
	}

	
	/**
	 * Jumps to today, which becomes the selection. If today already lies in the span the visible
	 * page covers, only its cell is highlighted; otherwise every page of the current pager is
	 * relabeled with today's week or month in the middle.
	 */
	public void TodayNavigate(){
		Date	dt = DateUtil.truncateToDay(new Date());
		Date	dtStart;
		int	nDays;
		
		SetSelectDate(dt);
		
		// In month mode, the span to test runs from the Sunday before the 1st to the month's end:
		// for a 30-day month starting on a Wednesday (getDay 3), nDays is 30 + 3 = 33. dt moves to
		// the 16th, so the test asks whether the visible page shows today's month rather than
		// today itself.
		if(nWeekdayHeaderType == 3){
			dtStart = new Date(dt.getYear(), dt.getMonth(), 1);
			nDays = DateUtil.dayNumber(DateUtil.addMonths(dtStart, 1)) - DateUtil.dayNumber(dtStart);
			//월을 넘어가면서 발생되는 행렬을 처리함.
			nDays += dtStart.getDay();		
			//중심을 옮기자
			dt = DateUtil.addDays(dtStart, 15);
		}else{
			dtStart = DateUtil.addDays(dt, -dt.getDay());
			nDays = 7;
		}

		if(IsTodayInclude(dt, nDays)){
			SetDateNavigate(DateUtil.truncateToDay(new Date()));
            return;
		}
		
		this.dtNow = dtStart;
		
		currentPage = pageCount / 2;
		
		// Pages start one period earlier, so page 1 holds today's month or week.
		if(nWeekdayHeaderType == 3){
			dtStart = DateUtil.addMonths(dtStart, -currentPage);			
		}else{
			dtStart = DateUtil.addDays(dtStart, -currentPage*7);
		}		
    	Date	todayDt = DateUtil.truncateToDay(new Date());
    	CalendarPagerAdapter adapter = getCurrentAdapter();
		
    	for(int i = 0;i < pageCount;i++){
    		CalendarPage l = adapter.GetPosition(i);
    		if(nWeekdayHeaderType == 3){
	        	Date	dt1 = DateUtil.addMonths(dtStart, (i));
	        	l.SetDate(dt1, todayDt);
	    	}else{
	        	Date	dt1 = DateUtil.addDays(dtStart, i*7);
	    		l.SetDate(dt1, null);
	    	}
    	}
    	SetHeaderDate();
		
		// Listeners are told that no cell is selected, since relabeling cleared the selection.
		if(itemBridge != null){
			itemBridge.selectView(null, nWeekdayHeaderType);
		}
	}
	
	/**
	 * Returns the reference date of the page the current pager is showing; the log lines only
	 * trace the index and the page count.
	 */
	public Date getCurrentDate(){
		Log.d(".................", String.format("getCurrentDate NAVIGATE %d %d", 
				getCurrentPager().getCurrentItem(), pageCount));		
		
		Log.d(".................", String.format("getCurrentDate NAVIGATE %d %d", 
				getCurrentAdapter().getCount(), pageCount));		
		CalendarPage view = getCurrentAdapter().GetPosition(getCurrentPager().getCurrentItem());
		
		Log.d(".................", String.format("getCurrentDate NAVIGATE %d", view == null?0:1));		
		return view.GetDate();
	}
	
	/**
	 * Null when no cell on the visible page is selected, for example right after a swipe or a
	 * relabel.
	 */
	public View getCurrentSelectView(){
		return getCurrentAdapter().GetPosition(getCurrentPager().getCurrentItem()).GetSelectView();
	}
	
	/**
	 * Pixel height of six month rows plus the weekday header's layout height.
	 */
	public int getMonthHeight(){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MONTH_DATE_HEIGHT, getResources().getDisplayMetrics()) * 6
						+ weekdayLayout.getLayoutParams().height;
	}
	
	public Date getSelectDate(){
		View	view = getCurrentSelectView();
		
		return view != null? (Date) view.getTag() : null;
	}
	
	public int getWeekHeight(){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WEEK_DATE_HEIGHT, getResources().getDisplayMetrics())
				+ weekdayLayout.getLayoutParams().height;
	}
		
	public int getWeekdayHeight(){
		return weekdayLayout.getLayoutParams().height;
	}
	
	public void setBridge(ViewSelectListener bridge) {
		this.itemBridge = bridge;
	}

	/**
	 * Sets the body's height in pixels through its layout params.
	 */
	public void setDynamicHeight(int height){
		LayoutParams lparams = (LinearLayout.LayoutParams)bodyLayout.getLayoutParams();
		lparams.height = height;
		bodyLayout.setLayoutParams(lparams);
	}

	public void setResetDate(){
	}
	
	/**
	 * Runs when the month pager settles on page nPage. Moving past currentPage in either direction
	 * shifts every page by one month, or by one week outside month mode, then jumps back to the
	 * middle index nCount / 2. With February, March and April loaded and a swipe to April, the
	 * pages become March, April and May, and page 1 shows April again. Landing on currentPage
	 * updates the header and tells the listener nothing is selected.
	 */
	public void setMonthPageChanged(int nPage){
    	CalendarPagerAdapter adapter = pagerMonthAdapter;
		int	nCount = adapter.getCount();
		int	nindx = nCount/2;

		if(nPage < currentPage){
			for(int i = 0;i < nCount;i++){
				CalendarPage view = adapter.GetPosition(i);
				if(nWeekdayHeaderType == 3){
					Date	dt1 = DateUtil.addMonths(view.GetDate(), -1);	
					view.SetDate(dt1, null);		
				}else{
					// SetDate(int) moves relative to each page's own date, so all pages keep their
					// one-week spacing.
					view.SetDate(-7);					
				}				
			}
			
			// When currentPage is the middle index, this jump reports the middle page through
			// onPageSelected again, which lands in the last branch and refreshes the header.
			viewMonthPager.setCurrentItem(nindx);
			
		}else if(nPage > currentPage){
			for(int i = 0;i < nCount;i++){
				CalendarPage view = adapter.GetPosition(i);
				if(nWeekdayHeaderType == 3){
					Date	dt1 = DateUtil.addMonths(view.GetDate(), 1);			
					view.SetDate(dt1, null);
				}else{
					view.SetDate(7);
				}
			}
			
			viewMonthPager.setCurrentItem(nindx);
		}else{
			SetHeaderDate();
			if(itemBridge != null){
				itemBridge.selectView(null, nWeekdayHeaderType);
			}
			
		}		
		
		// dtNow follows the page now shown.
		dtNow = getCurrentDate();
	}
	
	/**
	 * 페이지가 바뀌면 모든 페이지의 날짜를 옮기고 가운데 페이지로 되돌린다.
	 * @param nPage
	 */
	public void setWeekPageChanged(int nPage){
    	// Mirrors setMonthPageChanged for the week pager. In week mode, SetDate(7) turns pages of
    	// weeks 1, 2 and 3 into weeks 2, 3 and 4, and page 1 then shows the week that was swiped
    	// to.
    	CalendarPagerAdapter adapter = pagerWeekAdapter;
		int	nCount = adapter.getCount();
		int	nindx = nCount/2;
		
		if(nPage < currentPage){
			for(int i = 0;i < nCount;i++){
				CalendarPage view = adapter.GetPosition(i);
				if(nWeekdayHeaderType == 3){
					Date	dt1 = DateUtil.addMonths(view.GetDate(), -1);	
					view.SetDate(dt1, null);		
				}else{
					view.SetDate(-7);					
				}				
			}
			
			viewWeekPager.setCurrentItem(nindx);
			
		}else if(nPage > currentPage){
			for(int i = 0;i < nCount;i++){
				CalendarPage view = adapter.GetPosition(i);
				if(nWeekdayHeaderType == 3){
					Date	dt1 = DateUtil.addMonths(view.GetDate(), 1);			
					view.SetDate(dt1, null);
				}else{
					view.SetDate(7);
				}
			}
			
			viewWeekPager.setCurrentItem(nindx);
		}else if(nPage == currentPage){
			SetHeaderDate();
			if(itemBridge != null){
				itemBridge.selectView(null, nWeekdayHeaderType);
			}				
		}
		
		dtNow = getCurrentDate();
	}
	
	/**
	 * Serves the fixed list of CalendarPage tables to a ViewPager. The same page objects are
	 * reused for the adapter's whole life, so shifting dates means relabeling them rather than
	 * creating new ones.
	 */
	private class CalendarPagerAdapter extends PagerAdapter {
		private LayoutInflater mInflater;
		private ArrayList<CalendarPage> mPages;
		private TextView mPrimaryItem;

		public CalendarPagerAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mPages = new ArrayList<CalendarPage>();
		}

		public synchronized void AddLayout(CalendarPage table){
			mPages.add(table);
		}
		
		public synchronized void AddLayout(CalendarPage table, int nIndx){
			mPages.add(nIndx, table);
		}
		
		public synchronized void Clear(){
			mPages.clear();
		}
		
		/**
		 * Throws for an index outside the list, as ArrayList.get does.
		 */
		public CalendarPage GetPosition(int nPosition){
			return mPages.get(nPosition);
		}
		
		public synchronized void RemoveLayout(int nPosition){
			mPages.remove(nPosition);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {

			// Attaches the stored page itself as the pager's child and returns it as the key,
			// which isViewFromObject matches by identity.
			View view;
			view = mPages.get(position);

			((ViewPager) container).addView(view, 0);

			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}
}
