/*
 * Shows a calendar header, a sliding drawer with a month grid, and a list of the schedule entries
 * for the selected date. A refresh method releases any earlier QueryThread, clears the list
 * adapter, reads a date from the CalendarLayout at child 0 of headerlayout and starts a new
 * QueryThread. For a day query, calendarQuery gives the repository a main-looper Handler that
 * forwards each result to `handler`, and DisplayDaySchedule then inserts the entry in start-time
 * order. Setup runs in a fixed order: onActivityCreated builds callbackBridge and binds views in
 * InitialLoad, then the posted calendarLoad wires the drawer, builds the header and loads today.
 * The drawer callbacks swap between the header and the month grid in contentLayout.
 */
package net.velrirel.framework.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.hollowsoft.library.slidingdrawer.SlidingDrawer;

import app.calendar.view.AppointmentListener;
import app.calendar.view.ScheduleType;
import app.calendar.view.WeekDefaults;
import app.file.CellTemplate;
import app.file.ItemAdapter;
import app.transfer.RecordSender;
import app.util.DateUtil;
import app.util.StringUtils;
import app.util.SyncAction;
import app.activesync.calendar.CalendarEvent;
import app.service.contact.FolderType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.controls.ResizeAnimation;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.CommonVariables;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * Registers itself as the drawer's scroll, open and close listener in setSlidingDrawer. The drawer
 * is dragged between the one-week header and the month grid.
 */
public class CalendarFragment extends Fragment implements
		SlidingDrawer.OnDrawerScrollListener,
		SlidingDrawer.OnDrawerOpenListener,SlidingDrawer.OnDrawerCloseListener
{
	private static int dItemHeight = 32;
	/**
	 * DayCalendarInitial centres on m_dtNow by recurrenceDays/2 days; with 1 that is 1/2 = 0, so
	 * the start date equals m_dtNow.
	 */
	private static int recurrenceDays = 1;
	protected android.widget.LinearLayout bodyLayout;
	public android.widget.ProgressBar mActivity;
	private LinearLayout headerlayout;
	private LinearLayout contentLayout;
	protected ScrollView scrollView;
	private LinearLayout expandLine;
	private FrameLayout contentDraw;
	/**
	 * Holds the most recent query thread. Each refresh releases it before starting a new one, so
	 * an earlier query stops feeding the list.
	 */
	private QueryThread displayThread;
	/**
	 * Navigation date. setNagateDate changes it, and InitialLoad or WorkHeaderLayout fill it with
	 * the current time when it is null.
	 */
	private Date m_dtNow;
	private ScheduleType m_nScheduleType = ScheduleType.FIND_SCHEDULE;

	/**
	 * View style. The code branches on 1 (week list) and 3 (month, forced by calendarLoad), and
	 * each posted message carries it in arg1.
	 */
	private int nTimeTableStyle=1;
	private Activity activityViewer;
	private View selectView;
	private ListView scheduleList;
	private String m_szCollectionId = null;
	private List<CellTemplate> arItem;
	private ItemAdapter adapter;
	private String[] weekdays;
	private AlertDialog todoSelector;
	/**
	 * Appointment currently widened by selectAppointment, or null when every appointment is at its
	 * default width.
	 */
	private AppointmentView hourSelected;

	private SlidingDrawer slidingDrawer;
	private ViewSelectListener callbackBridge;
	private RecordSender recordBridge;
	/**
	 * Set to 20dp in SwitchHeaderInitial and then doubled there. movehandler uses it as the base
	 * header height while the drawer moves.
	 */
	private int topMarginHeight = 0;

	private CalendarEvent timetableRecord;
	/**
	 * Gates every repository call. While false, querySchedule and calendarQuery do nothing, so day
	 * queries add no entries.
	 */
	private boolean bQueryConfirm = false;
	public void setQueryConfirm(boolean bQueryConfirm) {
		this.bQueryConfirm = bQueryConfirm;
	}

    // Posts the queried schedules one by one to the UI handler
    class QueryThread extends Thread {
        /**
         * Cleared by release(). It is checked before each post in run() and by calendarQuery's
         * forwarding handler, which then drops late results.
         */
        private boolean	loopEnable = true;
        private Date 	dtQuery = null;
        /**
         * Value 1 queries the week list and 3 the month list. Any other value is a day query, such
         * as the 2 from RefreshToday or the 0 from RefreshDate for a day cell.
         */
        private int 	nQueryType = 1;
        public QueryThread() {}
        public QueryThread(Date dtQuery,int nQueryType) {
            this.dtQuery = dtQuery;
            this.nQueryType = nQueryType;
        }
        public void release() { loopEnable = false; }
        /**
         * The day branch starts the asynchronous calendarQuery and gets back an empty list; its
         * entries reach the UI through calendarQuery's handler, not this loop.
         */
        public void run() {
            ArrayList<CalendarEvent> arSchedule = null;
            if(nQueryType==1) {
            	Log.d(".........", String.format("3RefreshToday WEEKDAY_WORKS : %d",headerlayout.getChildCount()));
                arSchedule = GetScheduleWeekList(dtQuery);
            } else if(nQueryType==3) {
            	Log.d(".........", String.format("3RefreshToday WEEKDAY_MONTH : %d",headerlayout.getChildCount()));
                arSchedule = GetScheduleMonthList(dtQuery);
            } else {
            	Log.d(".........", String.format("3RefreshToday DAY : %d",headerlayout.getChildCount()));
                arSchedule = GetScheduleDayList(dtQuery);
            }
            if(arSchedule==null)
                return;
        	try {
            	Log.d("........", String.format("QUERY SCHEDULE %d", arSchedule.size()));
                // Sends one message per entry so the UI thread inserts them one at a time. The
                // loop stops as soon as release() clears loopEnable.
                for(int i=0;loopEnable && i < arSchedule.size();i++) {
                	Message msg = handler.obtainMessage();
                	msg.obj = arSchedule.get(i);
                	msg.arg1 = nTimeTableStyle;
            		handler.sendMessage(msg);
                }
        	} catch(Exception ex) {
        	}
            return;
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            WorkgroupParcelable record = args.getParcelable("bundle");
        }
        nIntentType = getActivity().getIntent().getIntExtra("TYPE" , 0);

        arItem = new ArrayList<CellTemplate>();
        adapter = new ItemAdapter(getActivity(), arItem);
	}

	// Resizes the header while the drawer is being dragged
	final	Handler	movehandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==0) {
                FrameLayout.LayoutParams lLpm = (FrameLayout.LayoutParams) headerlayout.getLayoutParams();
                lLpm.height = topMarginHeight + msg.arg1 - msg.arg2;
            	headerlayout.setLayoutParams(lLpm);
            	// Child 0 is the CalendarLayout that WorkHeaderLayout added; its drawn height must
            	// follow the container's height.
            	CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
            	calendarView.setDynamicHeight(lLpm.height);
			}
		}
    };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance is kept across configuration changes. InitialLoad runs on a fresh start
		// and on restore.
		setRetainInstance(true);

		callbackBridge = new ViewSelectListener() {
			@Override
			public void selectView(View selectView,int nStyle) {
				Log.d("..............",String.format("QUERY.. REFRESH %d",nStyle));
                if(nTimeTableStyle != nStyle) {
                	nTimeTableStyle = nStyle;
                	TimePlanBodyInitial(timetableRecord);
                }

                if(selectView == null) {
                	if(nTimeTableStyle==1)
                		WorkRefreshDate(nStyle);
                	else if(nTimeTableStyle==3)
                		RefreshDate(null,nStyle);
                } else {
                	if(selectView instanceof DayCellView)
                		RefreshDate(selectView, 0);
                }
            }
		};

        InitialLoad();
	}

	/**
	 * Binds the layout views and the list. When m_dtNow is already set, the retained instance is
	 * being restored, so the old header and body views are removed; TimePlanInitial returns early
	 * while the header still has a child, so the clear lets it rebuild.
	 */
	protected void InitialLoad() {
		activityViewer = getActivity();
		scrollView = (ScrollView)getView().findViewById(R.id.scrollview);
		bodyLayout = (LinearLayout) getView().findViewById(R.id.layout);
		mActivity = (ProgressBar) getView().findViewById(R.id.progress);
		headerlayout = (LinearLayout) getView().findViewById(R.id.headerlayout);

      	expandLine = (LinearLayout) getView().findViewById(R.id.expand_layout);
       	// Only logs the touch action. Returning false leaves the event unconsumed, so other
       	// handlers still receive it.
       	expandLine.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		int 	action = event.getAction();
        		String	szLog;
        		switch(action) {
        		case MotionEvent.ACTION_DOWN :
        			szLog = "MotionEvent.ACTION_DOWN: " + 1;
        			break;
        		case MotionEvent.ACTION_UP :
        			szLog = String.format("MotionEvent.ACTION_UP: %d", 1);
        			break;
        		default :
        			szLog = String.format("MotionEvent.ACTION_ETC: %d", 1);
        			break;
        		}
        		Log.d(".................",szLog);
        		return false;
        	}
        });
        scrollView.setFillViewport(true);

        scheduleList = (ListView) getView().findViewById(R.id.list);
        scheduleList.setAdapter(adapter);
        ListView listView = scheduleList;
        listView.setOnItemClickListener(mOnClickListener);
        // A cache colour hint of 0 (transparent) lets the list's background show through while it
        // scrolls.
        listView.setCacheColorHint(0);
        listView.setClickable(true);


        weekdays = GetDayOfWeeks(activityViewer);
        if(m_dtNow!=null) {
        	headerlayout.removeAllViews();
        	bodyLayout.removeAllViews();
        } else {
        	m_dtNow = new Date();
        }
	}

	/**
	 * Sizes the CalendarLayout from the fragment view's measured width and height. These are only
	 * non-zero after layout, which is why calendarLoad is posted from onCreateView.
	 */
	protected void	WorkHeaderLayout(Context context) {
        CalendarLayout calendarView = new CalendarLayout(activityViewer);
        if(m_dtNow==null) {
        	m_dtNow = new Date();
        }
        Log.d("............", String.format("DISPLAY... %d %d", getView().getWidth(),getView().getHeight()));
        Display display = ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        int nWidth = getView().getMeasuredWidth();
        int nHeight = getView().getMeasuredHeight();

        Log.d("............", String.format("DISPLAY... %d %d", nWidth,nHeight));
        // Passes callbackBridge so taps in the header reach selectView in this fragment.
        calendarView.SetWeekHeader(1,7,m_dtNow,nTimeTableStyle,nWidth,nHeight,callbackBridge);
        headerlayout.addView(calendarView);
	}
	/**
	 * Builds one table row of weekday labels across the full display width. widthCell uses integer
	 * division before widening to double, so a width of 1080 over 7 days gives 154.
	 */
	protected void 	HeaderLayout(Context context) {
       	Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
       	int width = display.getWidth();
       	int height = display.getHeight();
       	int days = WeekDefaults.DAYS_IN_WEEK;
       	double widthCell = width / days;

       	// Rows are 42 px on displays at least 1024 px tall and 32 px otherwise.
       	int itemHeight = context.getResources().getDisplayMetrics().heightPixels >= 1024 ? 42 : 32;
       	headerlayout.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
        TableLayout tableLayout = new TableLayout(context);
        tableLayout.setOrientation(TableRow.VERTICAL);
        TableLayout.LayoutParams paramsExampleField = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);
        tableLayout.setLayoutParams(paramsExampleField);

        TableRow row = new TableRow(context);

        paramsExampleField = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(paramsExampleField);
        TextView[] column = new TextView[days];

       	for (int i = 0; i < days; i++) {
       		column[i] = new TextView(context);
       		column[i].setHeight(itemHeight);
       		column[i].setWidth((int)widthCell);
       		column[i].setGravity(Gravity.CENTER);
       		column[i].setTextSize(12);
       		// Index 0 is Sunday and index 6 is Saturday in the GetDayOfWeeks order, so weekend
       		// labels are red and blue.
       		if(i==0)
       			column[i].setTextColor(Color.RED);
       		else if(i==6)
       			column[i].setTextColor(Color.BLUE);
       		// weekdays comes from InitialLoad and has seven entries, so days must not exceed
       		// seven.
       		column[i].setText(weekdays[i]);
       		row.addView(column[i]);
       	}

   	    tableLayout.addView(row);
        headerlayout.addView(tableLayout);
	}

	/**
	 * Returns the localised day names in Sunday-first order, which HeaderLayout relies on for its
	 * colour indices.
	 */
	public static	String[] GetDayOfWeeks(Context contxt) {
        String[] dayOfWeeks = { contxt.getString(R.string.CODE_SUNDAY),contxt.getString(R.string.CODE_MONDAY),contxt.getString(R.string.CODE_TUESDAY),
        						contxt.getString(R.string.CODE_WEDNESDAY),contxt.getString(R.string.CODE_THUSDAY),contxt.getString(R.string.CODE_FRIDAY),
       							contxt.getString(R.string.CODE_SATURDAY) };
        return dayOfWeeks;

	}

	/**
	 * Every style other than 3 clears the header and body. Style 0 then builds the day view and
	 * posts setScrollOffset so it runs after the new views are laid out.
	 */
	private void	scheduleChange(int nSwitchStyle) {
		if(nSwitchStyle!=3) {
	        headerlayout.removeAllViews();
	        bodyLayout.removeAllViews();
		}
        if(nSwitchStyle==0) {
        	DayCalendarInitial();
        	scrollView.post(new Runnable() {
 				@Override
				public void run() {
					setScrollOffset();
				}
 		    });
        }
	}

	/**
	 * Only DAY_SCHEDULE acts here: it truncates m_dtNow to local midnight and rebuilds the day
	 * body.
	 */
	private void	scheduleNavigator() {
    	if(m_nScheduleType==ScheduleType.DAY_SCHEDULE) {
            bodyLayout.removeAllViews();
    		setNagateDate(new Date(m_dtNow.getYear(),m_dtNow.getMonth(), m_dtNow.getDate()));
    		DayCalendarInitial();
    	} else if(m_nScheduleType==ScheduleType.WORK_SCHEDULE) {
    	} else if(m_nScheduleType==ScheduleType.DAYS_SCHEDULE) {
    	} else if(m_nScheduleType==ScheduleType.WEEKDAY_SCHEDULE) {
    	}
	}

	/**
	 * Closes the drawer, then runs the same query as RefreshDate using the header's current date.
	 * It does nothing until the header has been built.
	 */
	public void	WorkRefreshDate(int nQueryType) {
		slidingDrawer.close();
        if(headerlayout.getChildCount() <= 0)
        	return;
        if(displayThread!=null)
        	displayThread.release();
        if(adapter.getCount() > 0) {
        	adapter.clear();
        	adapter.notifyDataSetChanged();
        }
        CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
        Date dtQuery = calendarView.getCurrentDate();
        calendarView.SetSelectDate(dtQuery);
        Log.d("..............", String.format("QUERY ..REFRESH %d -> %s",nQueryType,dtQuery.toLocaleString()));
        displayThread = new QueryThread(dtQuery,nQueryType);
        displayThread.start();
	}

	/**
	 * With a null view the header's current date is queried. Otherwise the view's tag must hold a
	 * Date, which also becomes the header's selected date.
	 */
	private void 	RefreshDate(View selectView,int nQueryType) {
		Log.d("..............", String.format("QUERY REFRESH %d",nQueryType));
        if(headerlayout.getChildCount() <= 0)
        	return;
        if(displayThread!=null)
        	displayThread.release();
        if(adapter.getCount() > 0) {
        	adapter.clear();
        	adapter.notifyDataSetChanged();
        }
		Log.d("..............", String.format("QUERY REFRESH %d",nQueryType));
        CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
        Date dtQuery = null;
        if(selectView==null)
        	dtQuery = calendarView.getCurrentDate();
        else
            dtQuery = (Date) selectView.getTag();
        calendarView.SetSelectDate(dtQuery);
        Log.d("..............", String.format("QUERY REFRESH %d -> %s",nQueryType,dtQuery.toLocaleString()));
        displayThread = new QueryThread(dtQuery,nQueryType);
        displayThread.start();
	}

	/**
	 * Selects today in the header and runs a day query (type 2) for it, whatever the current style
	 * is.
	 */
	private void	RefreshToday() {
    	Log.d(".........", String.format("RefreshToday : %d",headerlayout.getChildCount()));
        if(headerlayout.getChildCount() <= 0)
        	return;
        if(displayThread!=null)
        	displayThread.release();
        if(adapter.getCount() > 0) {
        	adapter.clear();
        	adapter.notifyDataSetChanged();
        }
        // "Today" here is the current day, truncated to local midnight.
        Date dtToday = new Date();
        // For example, 14:35 becomes 00:00 of the same day. The deprecated Date fields use local
        // time.
        Date dtSelect = new Date(dtToday.getYear(),dtToday.getMonth(),dtToday.getDate());
        if(nTimeTableStyle==3)
        	Log.d(".........", String.format("1RefreshToday : %d",headerlayout.getChildCount()));
        else
        	Log.d(".........", String.format("2RefreshToday : %d",headerlayout.getChildCount()));
        CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
        calendarView.SelectDateItem(dtSelect);
        displayThread = new QueryThread(dtSelect,2);
        displayThread.start();
	}

	/**
	 * Creates the dialog on first use and reuses that one instance on later calls.
	 */
	private void 	ToDoReady(CalendarEvent record) {
    	if(todoSelector==null) {
    		todoSelector = new android.app.AlertDialog.Builder(getActivity()).create();
    	}
    	todoSelector.show();
	}

	private void	ToDoAction() {
	}

	private void	MemoCreate(View selectView) {
		CalendarEvent calendarRecord = (CalendarEvent) selectView.getTag();
	}

	private void	NavigateGroup(CalendarEvent selectView) {
	}

	/**
	 * Raises the view to the top of its parent's drawing order, so a widened appointment draws
	 * over its neighbours.
	 */
	private void	moveToForward(View view) {
		((ViewGroup) view.getParent()).bringChildToFront(view);
	}

    /**
     * Receives each CalendarEvent posted by QueryThread or forwarded by calendarQuery's target
     * handler, and adds it to the list.
     */
    final	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	DisplayDaySchedule((CalendarEvent) msg.obj);
        }
    };

	private	int	nIntentType = 0;
    /**
     * Passed to every ScheduleItem through setBridge, so actions on a list row come back here.
     */
    AppointmentListener callback = new AppointmentListener() {
		@Override
		public void actionCommand(View hourItem,int nType) {
			Object obj = null;
			if(nType==7) {
				if(hourItem.getParent() instanceof AppointmentView)
        			obj = ((View)hourItem.getParent()).getTag();
				else if(hourItem instanceof ScheduleTimeItemView)
        			obj = ((ScheduleTimeItemView)hourItem).getObject().getTag();
				else
					return;
				ToDoReady((CalendarEvent)obj);
			} else if(nType==14) {
				if(hourItem.getParent() instanceof AppointmentView)
        			obj = ((View)hourItem.getParent()).getTag();
				else if(hourItem instanceof ScheduleTimeItemView)
        			obj = ((ScheduleTimeItemView)hourItem).getObject().getTag();
				else
					return;
				NavigateGroup((CalendarEvent)obj);
			}
		}

		@Override
		public void selectAppointment(View hourItem,int nWeekday) {
        	CalendarEvent hourRecord = (CalendarEvent)hourItem.getTag();
    		AppointmentView selectObject = (AppointmentView)hourItem.getParent();
    		moveToForward(selectObject);
    	    boolean bIncrease ;
    	    // The appointment expands when its width is at most its default width + 1. With a
    	    // default of 100, a width of 100 expands and a width of 250 collapses.
    	    bIncrease = (selectObject.getWidth() > selectObject.GetDefaultWidth()+1)?false:true;

    	    ResizeAnimation animation ;
			// Collapse the previously expanded appointment at once
			if((bIncrease && hourSelected!=null) && hourSelected!=selectObject) {
		        animation = new ResizeAnimation(hourSelected,hourSelected.GetDefaultWidth(),
		        		hourSelected.GetHeaderWidth(),hourSelected.GetPositionX(), false);
                animation.setChildLayout(hourItem);
                animation.setDuration(0);
            	hourSelected.startAnimation(animation);
		    }
			// Expanding animates from the appointment's X position out to the header width, and
			// collapsing swaps the two values.
			int			nDefWidth = selectObject.GetDefaultWidth();
			int			nOffset = (bIncrease)?selectObject.GetPositionX():selectObject.GetHeaderWidth();
			int			nFixWidth = (bIncrease)?selectObject.GetHeaderWidth():selectObject.GetPositionX();
			// Recording the expanded appointment lets the next expand collapse it first.
			if(bIncrease)
				hourSelected = selectObject;
			else
				hourSelected = null;
		    animation = new ResizeAnimation(selectObject,nDefWidth,nOffset,nFixWidth, bIncrease);
            animation.setChildLayout(hourItem);
            animation.setDuration(1000);
        	selectObject.startAnimation(animation);
		}
		@Override
		public void selectDate(Date selectDate) {
			setNagateDate(selectDate);
		}
	};

	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(".............",String.format(".................CLICK %d",position));
			onListItemClick((ListView) parent, view, position, id);
		}
	};

	private	void	setNagateDate(Date dDate) {
		m_dtNow = dDate;
	}
    private void	setDateTitle(String title) {
        activityViewer.setTitle(title);
    }
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The Date(int, int, int) constructor counts years from 1900 and months from 0, so the
            // picker's year drops by 1900 and its month passes unchanged.
            setDate(year-1900, monthOfYear, dayOfMonth);
        }
    };
    private void	setDate(int nYear,int nMonth,int nDay) {
    	setNagateDate(new Date(nYear,nMonth,nDay));
    	scheduleNavigator();
    }

    /**
     * The start date is m_dtNow shifted back by recurrenceDays/2 days. The title uses the
     * "yyyy-MM-dd E" pattern, and the mode becomes DAY_SCHEDULE.
     */
    private void	DayCalendarInitial() {
    	int nRecurrence = recurrenceDays/2;
    	Date dDate = DateUtil.addDays(m_dtNow, - nRecurrence);
     	for (int i = 0; i < recurrenceDays; i++) {
     	}

    	setDateTitle(DateUtil.formatDate(m_dtNow, "yyyy-MM-dd E"));
    	m_nScheduleType = ScheduleType.DAY_SCHEDULE;
    	setScrollOffset();
    }

	private void	setScrollOffset() {
	}

	/**
	 * Month style keeps the current list entries. Any other style clears the list before switching
	 * to WORK_SCHEDULE.
	 */
	private void	TimePlanBodyInitial(CalendarEvent record) {
		Date m_calendarDate = new Date(m_dtNow.getYear(),m_dtNow.getMonth(),m_dtNow.getDate());
		if(nTimeTableStyle==3) {
	    	m_nScheduleType = ScheduleType.MONTH_SCHEDULE;
		} else {
			if(adapter.getCount() > 0) {
	        	adapter.clear();
	        	adapter.notifyDataSetChanged();
			}
	    	m_nScheduleType = ScheduleType.WORK_SCHEDULE;
		}
       	setScrollOffset();
	}

	/**
	 * Builds the header only once per view, because it returns while headerlayout has a child. A
	 * null record is replaced by a new CalendarEvent. The header must come before
	 * SwitchHeaderInitial, which reads child 0.
	 */
	public void	TimePlanInitial(CalendarEvent timetableRecord) {
		if(headerlayout.getChildCount() > 0)
			return;
		if(timetableRecord==null)
			timetableRecord = new CalendarEvent();
		if(this.timetableRecord!=timetableRecord)
			this.timetableRecord = timetableRecord;
		Log.d(".............", String.format("TimePlanInitial.. %d", 1));
		WorkHeaderLayout(scrollView.getContext());
		Log.d(".............", String.format("TimePlanInitial.. %d", 2));
		TimePlanBodyInitial(timetableRecord);
		Log.d(".............", String.format("TimePlanInitial.. %d", 3));
		SwitchHeaderInitial();
		Log.d(".............", String.format("TimePlanInitial.. %d", 4));
	}

	/**
	 * Sizes the drawer and fills contentLayout with the month grid. It needs slidingDrawer and
	 * contentLayout, which setSlidingDrawer assigns. At density 2, six 41dp rows give 492 px, the
	 * top margin is 40 px, the drawer height becomes 532 px, and topMarginHeight ends at 80.
	 */
	private	void	SwitchHeaderInitial() {
		CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
		Log.d(".............", String.format("TimePlanInitial.. %d", 1));
		calendarView.SwitchPanelInitial();
		Log.d(".............", String.format("TimePlanInitial.. %d", 2));
		int nHeaderHeight,nBorderHeight;
		int nMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,41,getResources().getDisplayMetrics());
		nHeaderHeight = nMargin*6;
		Log.d(".............", String.format("TimePlanInitial.. %d", 3));
		nBorderHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,12,getResources().getDisplayMetrics());
		int nHeaderMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics());
		topMarginHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20,getResources().getDisplayMetrics());
		Log.d(".............", String.format("HEIGHT SWITCH.. %d -> %d %d -> %d %d",
				nHeaderHeight, calendarView.getWeekdayHeight(),calendarView.getWeekHeight(),nBorderHeight,slidingDrawer.getTopOffset()));
    	Log.d("...........", String.format(".....topMarginHeight.... %d",topMarginHeight));
    	slidingDrawer.setTopOffset(nHeaderMargin);
    	// The bottom offset is the top margin minus the week row height.
    	slidingDrawer.setBottomOffset(-calendarView.getWeekHeight()+topMarginHeight);
        ViewGroup.LayoutParams lLpm = slidingDrawer.getLayoutParams();
        lLpm.height = topMarginHeight + nHeaderHeight ;
        // Doubled only after the drawer height is set, so the drawer uses one margin while
        // movehandler uses two.
        topMarginHeight += topMarginHeight;

        MonthGridView	tableLayout = new MonthGridView(getActivity());
		// The month grid always starts from the first day of m_dtNow's month.
		Date dateNow = new Date(m_dtNow.getYear(),m_dtNow.getMonth(),1);
		int nParentWidth = getView().getMeasuredWidth();

		TableLayout.LayoutParams paramsExampleField = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT,1.0f);
		paramsExampleField.gravity = Gravity.CENTER_VERTICAL;
		tableLayout.setLayoutParams(paramsExampleField);
		tableLayout.setRotation(180);
		tableLayout.setGravity(Gravity.RIGHT);
		tableLayout.SetMonthday(0, 7, DateUtil.addMonths(dateNow , 0),nParentWidth,nHeaderHeight,null);
        contentLayout.removeAllViews();
        contentLayout.addView(tableLayout);
	}

	/**
	 * Forces month style, truncates m_dtNow to midnight, then wires the drawer, builds the header
	 * and grid, and loads today's entries.
	 */
	private void	calendarLoad() {
		nTimeTableStyle = 3;
		Date dtNow = m_dtNow;
		setNagateDate(new Date(dtNow.getYear(),dtNow.getMonth(), dtNow.getDate()));
		setSlidingDrawer(dtNow);
		TimePlanInitial(timetableRecord);
    	if(nTimeTableStyle==3) {
	    	CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
	    	calendarView.ResetHeaderView(nTimeTableStyle);
	    	contentLayout.setVisibility(View.INVISIBLE);
	    	// The header's drawn height covers the drawer's top offset, the drawer height and
	    	// another 20dp.
	    	calendarView.setDynamicHeight(slidingDrawer.getTopOffset()+ slidingDrawer.getLayoutParams().height+
	    			(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20,getResources().getDisplayMetrics()));
        	Log.d("...........", String.format(".....RefreshToday %d %d %d",topMarginHeight,slidingDrawer.getTopOffset(),slidingDrawer.getBottomOffset()));
			RefreshToday();
    	}
	}
    /**
     * Binds the drawer views and opens the drawer in month style. It registers movehandler and
     * this fragment so that drags resize the header and swap the views.
     */
    private void setSlidingDrawer(Date date) {
        slidingDrawer = (SlidingDrawer) getView().findViewById(R.id.sliding_drawer);
        contentDraw = (FrameLayout) getView().findViewById(R.id.drawer_content);
        contentLayout = (LinearLayout) getView().findViewById(R.id.drawer_layout);
    	if(nTimeTableStyle==3) {
    		slidingDrawer.open();
    	}
        slidingDrawer.setMoveHandler(movehandler);
        slidingDrawer.setOnDrawerScrollListener(this);
        slidingDrawer.setOnDrawerOpenListener(this);
        slidingDrawer.setOnDrawerCloseListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.with_calendar_layout, container, false);
        // Load the calendar once the view has been measured
        view.post(new Runnable() {
        	@Override
        	public void run() {
                Log.d("..........", String.format("..........fragmentWidth RUN %d",getView().getMeasuredWidth()));
            	calendarLoad();
        	}
        });

        return view;
    }

	@Override
	public void onDrawerOpened() {
		contentLayout.setVisibility(View.INVISIBLE);
		CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
		Log.d(".............", String.format("CONTENT DRAWER OPEN %s -> %d %d",slidingDrawer.isOpened()?"true":"false", calendarView.getWeekHeight(), slidingDrawer.getContent().getHeight()));
		Date m_calendarDate = m_dtNow;
		if(nTimeTableStyle==1) {
			m_calendarDate = new Date(m_dtNow.getYear(),m_dtNow.getMonth(),1);
		}
        calendarView.SwitchNavigate(3, m_calendarDate);
	}
	@Override
	public void onDrawerClosed() {
		contentLayout.setVisibility(View.INVISIBLE);
		CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
    	Log.d(".............", String.format("CONTENT DRAWER CLOSE %s -> %d %d",slidingDrawer.isOpened()?"true":"false", calendarView.getWeekHeight(), slidingDrawer.getContent().getHeight()));
        calendarView.SwitchNavigate(1, calendarView.getCurrentDate());
	}
	@Override
	public void onScrollStarted() {
		CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
		MonthGridView monthGridView = (MonthGridView)contentLayout.getChildAt(0);
		Date dtDate = calendarView.getCurrentDate();
		Date dtCalendar = new Date(dtDate.getYear(),dtDate.getMonth(),1);
    	Log.d(".................", String.format("STARTED %s %s",calendarView.getCurrentDate(),dtCalendar));
		monthGridView.SetDate(dtCalendar, calendarView.getSelectDate());

		calendarView.SwitchVisible(View.INVISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
	}
	@Override
	public void onScrollEnded() {
		contentLayout.setVisibility(View.INVISIBLE);
    	Log.d(".............", String.format("CONTENT DRAWER %s -> %d %d", slidingDrawer.isOpened()?"true" : "false",nTimeTableStyle,1));
		CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
		// The month mode is chosen when the drawer content is more than 100 px taller than a week
		// row. With a week height of 120, a content height of 300 picks 3 and 200 picks 1.
		if(calendarView.getWeekHeight() + 100 < slidingDrawer.getContent().getHeight())
	        calendarView.SwitchNavigate(3);
		else
	        calendarView.SwitchNavigate(1);
	}

	private	void	DateMoveInitial() {
		// Adds 1900 back to the year because Date stores years from 1900, while the picker takes
		// the full year.
		DatePickerDialog dialog =new DatePickerDialog(scrollView.getContext(),
				dateSetListener,
                m_dtNow.getYear() + 1900,
                m_dtNow.getMonth(),
                m_dtNow.getDate());
		dialog.show();
	}

	/**
	 * Sets m_dtNow to the current time including hours, while RefreshToday queries from midnight.
	 */
	public	void todayNavigate() {
		setNagateDate(new Date());
    	CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
    	calendarView.TodayNavigate();
    	RefreshToday();
	}

    public	void	RefreshWidget() {
    }
	/**
	 * Refreshes only styles 1 and 3; RefreshWidget runs in every case.
	 */
	public	void	RefreshTimeTable() {
		if(nTimeTableStyle==1)
			WorkRefreshDate(nTimeTableStyle);
		else if(nTimeTableStyle==3)
			RefreshDate(null,nTimeTableStyle);
		RefreshWidget();
	}

    /**
     * Stores the tapped event in RestDataSync for ScheduleEditor and starts the editor for a
     * result. When bit 4 of nIntentType is set it also passes TYPE 516. activityResult is not an
     * override, so the host activity must forward the result to it.
     */
    protected void onListItemClick(ListView listController, View hourItem, int position, long id) {
        CellTemplate item = (CellTemplate)listController.getAdapter().getItem(position);

    	selectView = hourItem;
    	CalendarEvent record = (CalendarEvent) item.getTag();
    	if(record!=null) {
        	querySchedule(record);

    		Intent intent;
    		GlobalVelrirel applicationContext = (GlobalVelrirel) getActivity().getApplicationContext();
        	if((nIntentType & 4)!=0) {
        		CommonVariables.RestDataSync.SetSyncRecord(FolderType.CALENDAR_FOLDER,SyncAction.SYNC_EXISTS,record);
            	intent = new Intent(getActivity(), ScheduleEditor.class);
            	intent.putExtra("TYPE" , 516);
        	} else {
        		CommonVariables.RestDataSync.SetSyncRecord(FolderType.CALENDAR_FOLDER,SyncAction.SYNC_EXISTS,record);
            	intent = new Intent(getActivity(), ScheduleEditor.class);
        	}
        	getActivity().startActivityForResult(intent,0);

    	}
    }

    public void querySchedule(CalendarEvent calendarRecord) {
        if (bQueryConfirm) {
            CalendarScheduleRepository scheduleRepository = new CalendarScheduleRepository(GlobalVelrirel.calendarAccount);
            scheduleRepository.querySchedule(getActivity().getContentResolver(),calendarRecord);
        }
    }
    /**
     * The forwarding handler runs on the main looper and captures the calling thread. When that is
     * a QueryThread that has since been released, late results are dropped. Calls from the UI
     * thread, as in RefreshScheduleList, are never filtered.
     */
    private void calendarQuery(Date dateStart,Date dateEnd) {
    	Log.d("........", String.format("SCHEDULE QUERY %s %s",dateStart.toString(),dateEnd.toString()));
        if (bQueryConfirm) {
            CalendarScheduleRepository scheduleRepository = new CalendarScheduleRepository(GlobalVelrirel.calendarAccount);
            final Thread owner = Thread.currentThread();
            Handler target = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    if(owner instanceof QueryThread && !((QueryThread) owner).loopEnable)
                        return;
                    // Calls handleMessage directly, so the entry is added at once on the main
                    // thread rather than queued a second time.
                    handler.handleMessage(msg);
                }
            };
            scheduleRepository.calendarQuery(getActivity().getContentResolver(),DateUtil.toLocalTime(dateStart),DateUtil.toLocalTime(dateEnd),target);
        }
    }

    /**
     * Adds one entry to the list unless it is already there, in which case findAcendingPosition
     * returns -1. The summary line depends on all-day status and whether the event spans days.
     */
    public void DisplayDaySchedule(CalendarEvent event) {
    	Log.d(".........", String.format("SCHEDULE RECORD ::: (%s) %s",event.timeZone,event.subject));
    	int		nFindPos = findAcendingPosition(event);
    	Log.d(".........", String.format("SCHEDULE RECORD ::: %d",nFindPos));
    	if(nFindPos < 0)
    		return;
    	Log.d(".........", String.format("SCHEDULE RECORD ::: (%s) %s %s",event.allDay,event.startTime,event.endTime));
    	Date dateStart = event.startTime ,dateEnd = event.endTime;
    	// Convert all-day dates recorded in a foreign time zone; a timed event's times are UTC
    	// millis and show as they are
    	if(event.allDay && !StringUtils.isEmpty(event.timeZone) && !StringUtils.isEqualOrBothEmpty(event.timeZone,TimeZone.getDefault().getID())) {
    		dateStart = DateUtil.toUtc(event.startTime,event.timeZone);
    		dateEnd = DateUtil.toUtc(event.endTime,event.timeZone);
        	Log.d(".........",String.format("SCHEDULE RECORD READ %s %s %s -> %s (%d)", event.allDay,dateStart,dateEnd,
        			event.timeZone,event.startTime.getTimezoneOffset()));
    	}
        RecurrenceFormatter formatter = new RecurrenceFormatter(getActivity().getApplicationContext());
        String summary = null;
        if(event.allDay) {
        	int	nStart = DateUtil.dayNumber(dateStart);
        	int	nEnd = DateUtil.dayNumber(dateEnd);
        	// All-day end dates are exclusive: day n to day n+1 shows the all-day title, while day
        	// n to n+3 shows a date range.
        	if(nStart+1==nEnd)
        		summary = getString(R.string.ALLDAY_TITLE);
        	else
        		summary = String.format("%s ~ %s", DateUtil.formatDate(dateStart,"yyyy-MM-dd E"),DateUtil.formatDate(dateEnd,"yyyy-MM-dd E"));
        } else {
        	int	nStart = DateUtil.dayNumber(dateStart);
        	int	nEnd = DateUtil.dayNumber(dateEnd);
        	// A timed event within one day shows "a hh:mm" times; one that crosses days shows the
        	// month, day and 24-hour time at both ends.
        	if(nStart==nEnd)
        		summary = String.format("%s ~ %s", DateUtil.formatDate(dateStart,"a hh:mm"),DateUtil.formatDate(dateEnd,"a hh:mm"));
        	else
        		summary = String.format("%s ~ %s", DateUtil.formatDate(dateStart,"MM-dd E HH:mm"),DateUtil.formatDate(dateEnd,"MM-dd E HH:mm"));
        }
        String recorrence = formatter.GetRecurrenceString(event.recurrence);
        ScheduleItem bodyView = new ScheduleItem(event.startTime,event.subject,event.location,summary,event.importance,R.drawable.calendar_blue);
        bodyView.setBridge(callback);

        // The tag is read back by findAcendingPosition and by the list click handler.
        bodyView.setTag(event);
        adapter.insert(bodyView, nFindPos);
        adapter.notifyDataSetChanged();
    }

    // Returns the insert position ordered by start time, or -1 if the record is already listed
    public	int findAcendingPosition(CalendarEvent record) {
    	// Compares only hours and minutes, not dates. Equal times go after existing rows. Example:
    	// rows at 09:00, 10:15, 10:30 and 11:00 with a new 10:20 give 9<10 (skip), 10:15 ≤ 10:20
    	// (position 2), then 10:30 is later, so it returns 2.
    	int nPosition = adapter.getCount();
    	int nRecordHour = record.startTime.getHours();
    	int nRecordMinute = record.startTime.getMinutes();
        for(int i = 0;i < adapter.getCount();i++) {
        	ScheduleItem rowView = (ScheduleItem) adapter.getItem(i);
        	CalendarEvent rowRecord = (CalendarEvent) rowView.getTag();
        	// The duplicate check needs a non-empty serverId on the new record and matches it
        	// against each row visited.
        	if(!StringUtils.isEmpty(record.m_key.serverId) && StringUtils.isEqualOrBothEmpty(record.m_key.serverId,rowRecord.m_key.serverId))
        		return -1;
        	int nHour = rowRecord.startTime.getHours();
        	if(nHour < nRecordHour)
        		continue;
        	if(nHour == nRecordHour && rowRecord.startTime.getMinutes() <= nRecordMinute) {
        		nPosition = i+1;
        		continue;
        	}
        	nPosition = i;
        	break;
        }
        return nPosition;
    }

    /**
     * Only RESULT_OK is handled. In the bit-4 pick flow, the saved record's serverId is returned
     * to the caller and the activity finishes. Otherwise a non-empty ID extra from the editor
     * reloads the list.
     */
    public void activityResult(int requestCode, int resultCode,Intent intent) {
    	Log.d("********",String.format("**...onActivityResult WorkgroupContent %d %d %d %d", resultCode,getActivity().RESULT_OK, requestCode,0));
    	if (resultCode == getActivity().RESULT_OK) {
        	if((nIntentType & 4)!=0) {
        		GlobalVelrirel applicationContext = (GlobalVelrirel) getActivity().getApplicationContext();
        	    CalendarEvent recordCreated = (CalendarEvent) CommonVariables.RestDataSync.GetRecord(FolderType.CALENDAR_FOLDER);
    	    	if(recordCreated!=null) {
    	    		Intent resultIntent = new Intent();
    	        	resultIntent.putExtra("ID", recordCreated.m_key.serverId);
    	    		getActivity().setResult(getActivity().RESULT_OK, resultIntent);
    		    	getActivity().finish();
    	    	}
    		} else if(intent!=null && !StringUtils.isEmpty(intent.getExtras().getString("ID"))) {
    			RefreshScheduleList();
    		}
    	}
    }
    /**
     * Clears and reloads the entries for the header's selected date; it does nothing when no date
     * is selected. Entries from calendarQuery arrive later through its handler.
     */
    private	void	RefreshScheduleList() {
		CalendarLayout calendarView = (CalendarLayout)headerlayout.getChildAt(0);
		Date dtNow = calendarView.getSelectDate();
		if(dtNow==null)
			return;
		ArrayList<CalendarEvent> arList = GetScheduleDayList(dtNow);
		if(arList==null)
			return;
		if(adapter.getCount() > 0) {
        	adapter.clear();
        	adapter.notifyDataSetChanged();
		}
    	for (CalendarEvent record : arList) {
    		DisplayDaySchedule(record);
    	}
    }
    private ArrayList<CalendarEvent> 	GetScheduleWeekList(Date dtMonth) {
        ArrayList<CalendarEvent> arSchedule = new ArrayList<CalendarEvent>();
        return arSchedule;
    }

    // Results arrive asynchronously through the handler
    private ArrayList<CalendarEvent> 	GetScheduleDayList(Date dtLocal) {
        ArrayList<CalendarEvent> arSchedule = new ArrayList<CalendarEvent>();
    	Log.d(".........", String.format("3RefreshToday DAY : %s",dtLocal));
        // Queries from dtLocal up to the same time one day later.
        calendarQuery(dtLocal,DateUtil.addDays(dtLocal,1));
        return arSchedule;
    }

    private ArrayList<CalendarEvent> 	GetScheduleMonthList(Date dtMonth) {
        ArrayList<CalendarEvent> arSchedule = new ArrayList<CalendarEvent>();
        return arSchedule;
    }

	public void setRecordBridge(RecordSender recordBridge) {
		this.recordBridge = recordBridge;
	}

}
