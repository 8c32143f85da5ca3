/*
 * Shows a calendar of appointments for one collection as a day, week or month view, or as a
 * schedule list. The current mode is kept in m_nScheduleType and the centre date in m_dtNow. Each
 * mode's builder fills the scroll view's layout with its views and sets the title. Menu items, the
 * date picker and fling scrolls all change the date or mode and then rebuild the views through
 * those builders. Sync results come back through the mAfterDown handler. Editor and viewer results
 * come back through the shared CommonVariables.RestDataSync record, and both are applied by
 * DisplaySchedule and deleteSchedule.
 */
package net.velrirel.framework.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.calendar.view.AppointmentListener;
import app.calendar.view.ScheduleType;
import app.calendar.view.WeekDefaults;
import app.transfer.ScrollFlingTouchListener;
import app.transfer.ScrollFlingTouchListener;
import app.transfer.ScrollListener;
import app.util.DateUtil;
import app.util.StringUtils;
import app.util.SyncAction;
import app.activesync.calendar.CalendarEvent;
import app.activesync.calendar.CalendarSync;
import app.service.contact.FolderType;

import java.util.Date;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class CalendarViewer extends AppCompatActivity implements ScrollListener {

    /**
     * Number of adjacent day grids kept in day mode, centred on m_dtNow; with 3 the grids are
     * yesterday, today and tomorrow. setScrollOffset also uses it to find the centre grid.
     */
    private static int recurrenceDays = 3;

    /**
     * Row height used by setScrollOffset to turn an hour count into a pixel offset.
     */
    private static int dItemHeight = 32;

    private CalendarSync restSchedule;

    private String[] weekdays;

    private LinearLayout headerlayout;  // header Text(weekday name in the week calendar)
    protected ScrollView scrollView;    // Middle Content Scroll Control
    protected LinearLayout layout;      // Day -> Multiple AppointmentGridView, Week -> One CalendarView2, Month -> One CalendarView
    private ScheduleListViewControl scheduleListView;
    public ProgressBar mActivity;       // Query Spin
    private ScrollFlingTouchListener scrollPager;

    /**
     * Centre date of the current view; setNagateDate also copies it to the application so a later
     * scheduleInitLoad reopens on it.
     */
    private Date m_dtNow;
    /**
     * Starts as FIND_SCHEDULE, so until a mode is built, scheduleNavigator does nothing and
     * setScrollOffset only applies the top padding.
     */
    private ScheduleType m_nScheduleType = ScheduleType.FIND_SCHEDULE;
    private String m_szCollectionId = null;

    private void DateMoveInitial() {
        // java.util.Date counts years from 1900 and the dialog expects a full year, so 1900 is
        // added here and removed again in dateSetListener.
        new DatePickerDialog(scrollView.getContext(), dateSetListener,
                m_dtNow.getYear() + 1900, m_dtNow.getMonth(), m_dtNow.getDate()).show();
    }



    AppointmentListener callback = new AppointmentListener() {
        @Override
        public void selectDate(Date date) {
            // A date picked inside a view only moves m_dtNow; the views are not rebuilt here.
            setNagateDate(date);
        }

        @Override
        public void selectAppointment(View view, int value) {
            // The tapped view must carry its CalendarEvent as its tag, or this cast fails.
            CalendarEvent selSchedule = (CalendarEvent)view.getTag();


            Intent intent = new Intent(CalendarViewer.this, ScheduleViewer.class);
            GlobalVelrirel wareApp = (GlobalVelrirel)getApplicationContext();

            // The event is passed to ScheduleViewer through the shared sync record, marked as
            // existing, rather than through the intent. onActivityResult reads the same record
            // back when the viewer returns.
            CommonVariables.RestDataSync.SetSyncRecord(FolderType.CALENDAR_FOLDER, SyncAction.SYNC_EXISTS, selSchedule);
            intent.putExtra("Inbox", m_szCollectionId);

            startActivityForResult(intent, 0);
        }

        @Override
        public void actionCommand(View view, int value) {

        }

    };

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){
        @Override
        public void onDateSet(DatePicker v, int year, int month, int day) {
            // Turns the picker's full year back into Date's 1900-based year, then setDate rebuilds
            // the current mode on that day.
            setDate(year - 1900, month, day);
        }
    };

    // 0: request finished, 1: request started, 2: one record received, negative: error
    Handler mAfterDown = new Handler(){
        // Runs on the UI thread, so the progress spinner and the views can be touched directly
        // from sync callbacks.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    mActivity.setVisibility(View.INVISIBLE);
                    // EndRequest drops the finished CalendarSync and redraws the scroll view.
                    EndRequest();
                    break;

                case 1:
                    mActivity.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    CalendarEvent item = (CalendarEvent) msg.obj;
                    // Each received record is placed at once into whichever mode is showing.
                    DisplaySchedule(item);
                    break;

                default:
                    // Errors only hide the spinner; the request object is kept until a finish
                    // message arrives.
                    if (msg.what < 0) {
                        if (mActivity.getVisibility() == View.VISIBLE)
                            mActivity.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    };


    private void DayCalendarInitial() {
        int index;
        // Starts recurrenceDays / 2 days before the centre; with 3 that is one day back (integer
        // division), so the grids cover the day before, the day itself and the day after.
        Date dt = DateUtil.addDays(m_dtNow, -(recurrenceDays / 2));


        for (index = 0; index < recurrenceDays; index++) {
            layout.addView(new AppointmentGridView(scrollView.getContext(),
                    DateUtil.addDays(dt, index), m_szCollectionId, mActivity, callback));
        }

        setDateTitle(DateUtil.formatDate(m_dtNow, "yyyy-MM-dd E"));
        m_nScheduleType = ScheduleType.DAY_SCHEDULE;
        // Day mode pages by its own logic in onScrollChanged, so fling paging is locked and the
        // page height is set for this mode.
        scrollPager.setScrollLocked(true);
        scrollPager.setPageHeight(4800);

        // Moves the view to the preset hour on the centre grid; see setScrollOffset.
        setScrollOffset();
    }

    private void WeekCalendarInitial() {
        // Calendar View 를 년,월,일 단위로 Setting 한다.
        Date dt = new Date(m_dtNow.getYear(), m_dtNow.getMonth(), m_dtNow.getDate());

        CalendarView2 view2 = new CalendarView2(scrollView.getContext(),
                getContentHeight(),
                getContentWidth(),
                dt, m_szCollectionId, mActivity, callback);

        // Week mode keeps exactly one CalendarView2 at index 0, which DisplaySchedule,
        // deleteSchedule and onScrollChanged read back by that index.
        layout.addView(view2, 0);
        setDateTitle(DateUtil.formatDate(m_dtNow,
                String.format("yyyy-MM W%s", getString(R.string.NUMBER_WEEKOFMONTH))));

        m_nScheduleType = ScheduleType.WEEK_SCHEDULE;
        scrollPager.setScrollLocked(false);

        setScrollOffset();
    }

    private void MonthCalendarInitial() {

        // Only month mode fills the weekday header row; scheduleChange clears it when leaving.
        HeaderLayout(scrollView.getContext());

        // The month view is always built from the first day of the month.
        Date dt = new Date(m_dtNow.getYear(), m_dtNow.getMonth(), 1);
        CalendarView view = new CalendarView(scrollView.getContext(),
                getContentHeight(), getContentWidth(), dt, m_szCollectionId, mActivity, callback);

        layout.addView(view, 0);
        setDateTitle(DateUtil.formatDate(m_dtNow, "yyyy-MM"));

        m_nScheduleType = ScheduleType.MONTH_SCHEDULE;
        scrollPager.setScrollLocked(false);

        setScrollOffset();
    }

    private void scheduleListInitial() {
        // The list control sits beside the scroll view in the layout, so only one of the two is
        // visible; clearScheduleList swaps them back.
        scheduleListView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.INVISIBLE);
        m_nScheduleType = ScheduleType.WORK_SCHEDULE;

        Date dt = new Date(m_dtNow.getYear(), m_dtNow.getMonth(), m_dtNow.getDate());
        // The list runs its own query; nothing is added to layout in this mode.
        scheduleListView.ScheduleQuery(dt, m_szCollectionId, mActivity, callback);
    }

    private void scheduleListInitial1() {
        Date dt = new Date(m_dtNow.getYear(), m_dtNow.getMonth(), m_dtNow.getDate());


        // Turning off fill-viewport lets the list take its own content height instead of
        // stretching to the scroll view.
        scrollView.setFillViewport(false);

        ScheduleListView view = new ScheduleListView(scrollView.getContext());
        // Full width, content height, with a layout weight of 112 inside the vertical layout.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 112.0f);

        view.setLayoutParams(params2);

        view.setClickable(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);

        view.requestLayout();

        // connect to the data call
        view.ScheduleQuery(dt, m_szCollectionId, mActivity, callback);

        // Inserted at index 0, the same slot the calendar modes use.
        layout.addView(view, 0);
        setDateTitle(DateUtil.formatDate(m_dtNow, "yyyy-MM"));

        m_nScheduleType = ScheduleType.WORK_SCHEDULE;
        scrollPager.setScrollLocked(false);

        setScrollOffset();
    }
    private void scheduleListInitial2() {
        Date dt = new Date(m_dtNow.getYear(), m_dtNow.getMonth(), m_dtNow.getDate());

        // Fills the layout with 100 title rows labelled "Item 0" to "Item 99" and the text "ICON".
        for (int i=0; i < 100; i++) {
            ScheduleTitleTextView titleView = new ScheduleTitleTextView(this);
            titleView.setObject(String.format("Item %d", i), "ICON");
            layout.addView(titleView);
        }

        m_nScheduleType = ScheduleType.WORK_SCHEDULE;
        scrollPager.setScrollLocked(false);

        setScrollOffset();
    }


    private void scheduleChange(int schedule) {
        // Code 3 (list) leaves the current views in place and only swaps visibility; every other
        // code first restores the scroll view and empties both the header and the content.
        if (schedule != 3) {
            clearScheduleList();

            headerlayout.removeAllViews();
            layout.removeAllViews();
        }

        switch (schedule) {
            case 0:  // DAY
                 DayCalendarInitial();
                 // The offset is set again once the new grids have been laid out, since ScrollView
                 // clamps scrollTo to its child's measured height.
                 scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                         setScrollOffset();
                     }
                 });
                 break;
            case 1:  // WEEK
                 WeekCalendarInitial();
                 break;
            case 2:  // MONTH
                MonthCalendarInitial();
                break;
            case 3:  // SCHEDULE LIST
                scheduleListInitial();
                break;
        }
    }


    /**
     * The year arrives already 1900-based, as Date expects; the view is then rebuilt for the
     * current mode.
     */
    private void setDate(int year, int month, int day) {
        // Calendar View 를 년,월,일 단위로 Setting 한다.
        Date dt = new Date(year, month, day);
        setNagateDate(dt);

        scheduleNavigator();
    }

    private void todayNavigate() {
        // The current time is stored as is; day mode strips the time in scheduleNavigator.
        Date dt = new Date();
        setNagateDate(dt);

        scheduleNavigator();
    }

    private void clearScheduleList()
    {
        // Only undoes the list mode's swap, so calling it in other modes changes nothing.
        if (m_nScheduleType == ScheduleType.WORK_SCHEDULE) {
            scheduleListView.setVisibility(View.INVISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            scrollView.setFillViewport(true);
        }
    }

    /**
     * Rebuilds the views of the current mode around m_dtNow after the date has changed, without
     * changing the mode.
     */
    private void scheduleNavigator() {
        if (m_nScheduleType == ScheduleType.DAY_SCHEDULE) {


            layout.removeAllViews();

            // Day mode truncates the centre date to midnight before rebuilding, so the grids start
            // on day boundaries.
            setNagateDate(new Date(m_dtNow.getYear(),
                    m_dtNow.getMonth(), m_dtNow.getDate()));

            DayCalendarInitial();
        }
        else if (m_nScheduleType == ScheduleType.WORK_SCHEDULE
                || m_nScheduleType == ScheduleType.DAYS_SCHEDULE
                || m_nScheduleType == ScheduleType.WEEKDAY_SCHEDULE) {
            // list schedules are not rebuilt here
        }
        else if (m_nScheduleType == ScheduleType.WEEK_SCHEDULE) {
            layout.removeAllViews();

            WeekCalendarInitial();
        }
        else if (m_nScheduleType == ScheduleType.MONTH_SCHEDULE
                || m_nScheduleType == ScheduleType.WEEKS_SCHEDULE) {
            layout.removeAllViews();

            // Like MonthCalendarInitial, except the weekday header is not rebuilt and
            // setScrollOffset is not called.
            Date dt = new Date(m_dtNow.getYear(), m_dtNow.getMonth(), 1);
            CalendarView view = new CalendarView(scrollView.getContext(),
                    getContentHeight(), getContentWidth(), dt, m_szCollectionId, mActivity, callback);

            layout.addView(view,0);
            setDateTitle(DateUtil.formatDate(m_dtNow, "yyyy-MM"));
            scrollPager.setScrollLocked(false);
        }
        else if (m_nScheduleType == ScheduleType.WEEKS_SCHEDULE) {
            return;
        }
        else if (m_nScheduleType == ScheduleType.FIND_SCHEDULE) {
            return;
        }
    }


    private void scheduleNavigate() {
        GlobalVelrirel wareApp = (GlobalVelrirel)getApplicationContext();

        // Clears the shared record so the editor opens with no event, which creates a new one.
        CommonVariables.RestDataSync.Clear();
        Intent intent = new Intent(CalendarViewer.this, ScheduleEditor.class);

        // TYPE 1 and the collection id are sent only when a collection is known; otherwise the
        // editor gets no extras.
        if (!StringUtils.isEmpty(m_szCollectionId)) {
            intent.putExtra("TYPE", 1);
            intent.putExtra("Inbox", m_szCollectionId);
        }


        startActivityForResult(intent, 0);
    }

    /**
     * The height from the display, less the action bar's height.
     */
    private int getContentHeight() {
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        GlobalVelrirel wareApp = (GlobalVelrirel)getApplicationContext();
        // Example: display height 1920 with a measured bar of 0 and a theme bar size of 168 px
        // gives 1752.
        int barHeight = getSupportActionBar().getHeight();
        if (barHeight == 0) {
            // Before the first layout pass the bar has no height yet, so the theme size is used.
            TypedValue tv = new TypedValue();
            // If the theme attribute cannot be resolved, barHeight stays 0 and the full display
            // height is returned.
            if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true)) {
                barHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }
        return d.getHeight() - barHeight;
    }

    private int getContentWidth() {
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // The full display width; no margins are taken off.
        return (d.getWidth());
    }

    private void setNagateDate(Date date) {
        GlobalVelrirel wareApp = (GlobalVelrirel)getApplicationContext();
        // Kept on the application so that scheduleInitLoad, in this or a later instance, reopens
        // on this date.
        wareApp.lastRecordDate = date;

        m_dtNow = date;
    }

    private void setDateTitle(String title) {
        setTitle(title);
    }

    protected void HeaderLayout(Context context) {
        int i;
        int width;
        int fontSize = 12;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        display.getHeight();

        int daysInWeek = WeekDefaults.DAYS_IN_WEEK;
        // whole-pixel cell width (integer division)
        double cellWidth = width / daysInWeek;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int dHeight;

        // Displays with 1024 or more vertical pixels get a 42 px header row, others 32 px.
        if (dm.heightPixels >= 1024) {
            dHeight = 42;
        } else {
            dHeight = 32;
        }

        headerlayout.setBackgroundColor(getResources().getColor(R.color.whitesmoke));

        TableLayout tablelayout = new TableLayout(context);
        tablelayout.setOrientation(LinearLayout.VERTICAL);
        tablelayout.setLayoutParams(
                new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.MATCH_PARENT));

        // 세로줄 정의
        TableRow row = new TableRow(context);
        row.setLayoutParams(new TableLayout.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        for (i = 0; i < daysInWeek; i++) {
            TextView view = new TextView(context);

            view.setHeight(dHeight);
            view.setWidth((int) cellWidth);

            view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            view.setTextSize(fontSize);


            // weekdays starts on Sunday, so index 0 (Sunday) is drawn red and index 6 (Saturday)
            // blue.
            if (i == 0) {
                view.setTextColor(Color.RED);
            }
            else if (i == 6) {
                view.setTextColor(Color.BLUE);
            }

            // weekdays must hold at least DAYS_IN_WEEK names; onCreate fills seven.
            view.setText(weekdays[i]);

            row.addView(view);
        }

        tablelayout.addView(row);

        headerlayout.addView(tablelayout);
    }


    // Initializing Menu =====================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        GlobalVelrirel wareApp = (GlobalVelrirel)getApplicationContext();

        // With this flag set only two items are added in code, Today as 13 and Create as 12;
        // otherwise the items come from the menu resource.
        if (wareApp.cloudFlagA) {
            menu.add(0, 13, 0, getString(R.string.SCHEDULE_TODAY))
                    .setIcon(R.drawable.ic_today)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            menu.add(0, 12, 0, getString(R.string.RECORD_CREATE))
                    .setIcon(R.drawable.ic_today)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        else {
            getMenuInflater().inflate(R.menu.schedule_viewer_menu, menu);
        }


        Log.d(".........", String.format("CALENDAR MENU %d", 4));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes the activity.
            case android.R.id.home:
                finish();

                return true;

            case R.id.action_schedule_day:
                scheduleChange(0);
                return true;
            case R.id.action_schedule_week:
                scheduleChange(1);
                return true;
            case R.id.action_schedule_month:
                scheduleChange(2);
                return true;
            // The move item opens the schedule list (code 3), not the date picker.
            case R.id.action_schedule_move:
                scheduleChange(3);
                return true;

            case R.id.action_schedule_add:
                scheduleNavigate();

                return true;

            case R.id.action_schedule_home:
                todayNavigate();

                return true;

            // items added in code
            case 14:
                scheduleChange(0);
                return true;
            case 15:
                scheduleChange(1);
                return true;
            case 16:
                scheduleChange(2);
                return true;
            case 17:
                scheduleChange(3);
                return true;

            case 12:
                scheduleNavigate();

                return true;

            case 13:
                todayNavigate();
                return true;

        }
        // Unhandled ids return false so the framework can process them.
        return false;
    }

    // ================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(".........", String.format("CALENDAR %d", 0));
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // On recreation after the process was restarted, the shared application state is not
            // loaded yet, so the activity closes instead of building views from empty data.
            if (!CommonVariables.IsApplicationLoaded) {
                finish();
                return;
            }
        }

        setContentView(R.layout.with_calendar_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Log.d(".........", String.format("CALENDAR %d", 1));

        scheduleListView = (ScheduleListViewControl) findViewById(R.id.schedule_list_view);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        layout = (LinearLayout) findViewById(R.id.layout);

        mActivity = (ProgressBar) findViewById(R.id.progress);
        headerlayout = (LinearLayout) findViewById(R.id.headerlayout);


        scrollView.setFillViewport(true);

        Log.d(".........", String.format("CALENDAR %d", 2));
        // The touch listener wraps the scroll view and calls back onScrollChanged through the
        // ScrollListener interface this activity implements.
        scrollPager = new ScrollFlingTouchListener(scrollView, layout, this);
        scrollView.setOnTouchListener(scrollPager);

        // Queued so the first offset is applied after layout; by then scheduleInitLoad has already
        // set the mode.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                setScrollOffset();
            }
        });

        // Sunday first; HeaderLayout relies on this order for its colours.
        this.weekdays = new String[] {
                getString(R.string.CODE_SUNDAY_NAME), getString(R.string.CODE_MONDAY_NAME),
                getString(R.string.CODE_TUESDAY_NAME), getString(R.string.CODE_WEDNESDAY_NAME),
                getString(R.string.CODE_THUSDAY_NAME), getString(R.string.CODE_FRIDAY_NAME),
                getString(R.string.CODE_SATURDAY_NAME) };

        // Intent receive Function
        Intent intent = getIntent();
        Bundle bundle  = intent.getExtras();
        Workgroup workspace = null;

        if (bundle != null) {
            // The caller passes its group under the key "bundle"; its server id becomes the
            // collection every query and editor uses.
            WorkgroupParcelable parcelable = bundle.getParcelable("bundle");
            if (parcelable != null)
                workspace = parcelable.GetRecord();
        }


        // Without a group, m_szCollectionId stays null and the action bar keeps its default title.
        if (workspace != null) {
            m_szCollectionId = workspace.m_key.serverId;
            getSupportActionBar().setTitle(workspace.szGroupName);
        }

        Log.d(".........", String.format("CALENDAR.... %s", m_szCollectionId));

        scheduleInitLoad();

        Log.d(".........", String.format("CALENDAR %d", 4));
    }

    /**
     * Picks the start date and mode for a fresh or repeated load; the date comes from the
     * application's last date, or the current time if there is none, with the time of day removed.
     */
    public void scheduleInitLoad() {

        Date dt = null;
        Intent intent = getIntent();
        GlobalVelrirel wareApp = (GlobalVelrirel)getApplicationContext();

        // On a repeated call the views are cleared before rebuilding, unless the stored date is
        // the same object as m_dtNow.
        if (m_dtNow != null) {
            dt = wareApp.lastRecordDate;
            if (dt == m_dtNow) {
                return;
            }

            headerlayout.removeAllViews();
            layout.removeAllViews();
        }

        dt = wareApp.lastRecordDate;
        if (dt == null) {
            dt = new Date();
        }

        setNagateDate(new Date(dt.getYear(), dt.getMonth(), dt.getDate()));


        // The ID extra chooses the mode: "Day" and "Week" build those views, "Month" or no ID
        // falls through to the month view, and any other value opens the list.
        if (intent.getStringExtra("ID") != null) {
            String szMode = intent.getStringExtra("ID");
            if (szMode.compareTo("Day") == 0) {
                DayCalendarInitial();
                return;
            }
            else if (szMode.compareTo("Week") == 0) {
                WeekCalendarInitial();
                return;
            }
            else if (szMode.compareTo("Month") != 0) {
                scheduleListInitial();
                return;
            }
        }

        MonthCalendarInitial();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results with no data intent are applied; the editor and viewer report
        // the changed event through the shared sync record instead.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                GlobalVelrirel wareApp = (GlobalVelrirel) getApplicationContext();
                CalendarEvent schedule = (CalendarEvent) CommonVariables.RestDataSync.GetRecord(FolderType.CALENDAR_FOLDER);

                Log.d("...........", String.format("...onActivityResult %d %s", CommonVariables.RestDataSync.getSyncType().ordinal(), schedule.timeZone));
                if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_CREATE) {
                    DisplaySchedule(schedule);
                }
                else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_UPDATE) {
                    // delete the schedule and create the new one
                    deleteSchedule(schedule);

                    DisplaySchedule(schedule);
                }
                else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_DELETE) {
                    deleteSchedule(schedule);
                }
                // Cleared so the next screen opened starts with no record.
                CommonVariables.RestDataSync.Clear();
            }
        }
    }


    /**
     * Adds an event to whatever is showing: in day mode every grid gets it, presumably to keep the
     * one covering its date; week and month pass it to their single view; list mode does nothing.
     */
    public void DisplaySchedule(CalendarEvent appointment) {
        if (m_nScheduleType == ScheduleType.DAY_SCHEDULE) {
            AppointmentGridView view = null;

            for (int i = 0; i < layout.getChildCount(); i++) {
                // In day mode every child of layout is assumed to be an AppointmentGridView, as
                // DayCalendarInitial and onScrollChanged build it.
                view = (AppointmentGridView)layout.getChildAt(i);
                if (view != null) {
                    view.AppointCreate(appointment);
                }
            }
        }
        else if (m_nScheduleType == ScheduleType.WEEK_SCHEDULE) {
            CalendarView2 view = (CalendarView2)layout.getChildAt(0);
            if (view != null)
                view.AppointCreate(appointment);
        }
        else if (m_nScheduleType == ScheduleType.MONTH_SCHEDULE) {
            CalendarView view = (CalendarView)layout.getChildAt(0);
            if (view != null) {
                view.AppointCreate(appointment);
            }
        }
        else if (m_nScheduleType == ScheduleType.WORK_SCHEDULE) {
            // Reserved
        }
    }

    /**
     * The removal counterpart of DisplaySchedule, routed by mode the same way; list mode is not
     * handled.
     */
    public void deleteSchedule(CalendarEvent appointment) {
        if (m_nScheduleType == ScheduleType.DAY_SCHEDULE) {
            // Day Loop
            AppointmentGridView view;

            for (int i = 0; i < layout.getChildCount(); i++) {
                view = (AppointmentGridView)layout.getChildAt(i);
                if (view != null) {
                    view.AppointDelete(appointment);
                }
            }
        }
        else if (m_nScheduleType == ScheduleType.WEEK_SCHEDULE) {
            CalendarView2 view = (CalendarView2)layout.getChildAt(0);
            if (view != null)
                view.AppointDelete(appointment);
        }
        else if (m_nScheduleType == ScheduleType.MONTH_SCHEDULE) {
            CalendarView view = (CalendarView)layout.getChildAt(0);
            if (view != null)
                view.AppointDelete(appointment);

        }
    }

    private void setScrollOffset() {
        int nYOffset = 0;
        if (m_nScheduleType == ScheduleType.DAY_SCHEDULE) {
            // Scrolls past the grids before the centre one and then to 9 on its scale: with
            // recurrenceDays 3, (9 + 1 * 25) * 32 * 2 = 2176 px, plus the layout's top padding.
            nYOffset = (9 + ((recurrenceDays / 2) * 25)) * dItemHeight * 2;
            nYOffset += layout.getPaddingTop();

            scrollView.scrollTo(0, nYOffset);
        }
        else if (m_nScheduleType == ScheduleType.WORK_SCHEDULE) {
            // the list view keeps its own position
        }
        else {
            // Week, month and the initial FIND mode just sit at the top of the content.
            nYOffset = layout.getPaddingTop();

            scrollView.scrollTo(0, nYOffset);
        }
    }

    public void RestRequest(Date dtStart, Date dtEnd) {
        // Results come back as messages to mAfterDown; the previous request object, if any, is
        // replaced.
        restSchedule = new CalendarSync(mAfterDown);

        GlobalVelrirel wareApp = (GlobalVelrirel)getApplicationContext();

        // The connection uses the application's login info for the "WithNote" service.
        restSchedule.SetConnectPoint(wareApp.GetServiceLoginInfo("WithNote", true));

        restSchedule.SetClassString("Schedule");
        restSchedule.SetCollectionId(m_szCollectionId);

        restSchedule.RequestSync(dtStart, dtEnd);
    }


    public void EndRequest() {
        restSchedule = null;
        scrollView.invalidate();
    }


    @Override
    public boolean onScrollChanged(int x, int y, int direct, int oldt) {
        Date dt;
        CalendarView view;
        CalendarView2 view2;
        AppointmentGridView aView;

        if (m_nScheduleType == ScheduleType.DAY_SCHEDULE) {
            // Which 1600 px page the scroll sits in, offset by 200 px; Java division truncates
            // toward zero, so any y below 1800 gives a value under 1.
            int itemIndex = ((y - 200) / 1600);
            // The page under the bottom edge, less 400 px; for y 1800 and height 1000 it gives
            // 2400 / 1600 = 1, same as itemIndex, so the view stays put.
            int itemVisible =
                   (((y - 400) +
                   scrollView.getHeight()) / 1600);

            if (itemIndex == itemVisible
                    && itemIndex == 1) {
                scrollView.scrollTo(x, y);
                return (false);
            }

            if (itemIndex < 1) { // scroll down : 한칸 Upper 검색
                // Moving back a day: the last grid is dropped, the centre shifts one day earlier,
                // and a grid for the day before the new centre is put first. With centre 10 and
                // grids 9, 10, 11 the result is 8, 9, 10.
                layout.removeViewAt(2);
                setNagateDate(DateUtil.addDays(m_dtNow, -1));

                aView = new AppointmentGridView(scrollView.getContext(),
                        DateUtil.addDays(m_dtNow, -1), m_szCollectionId, mActivity, callback);

                layout.addView(aView, 0);
                // The new grid pushes content down by one page, so the scroll moves 1600 px to
                // keep the same grid on screen.
                scrollView.scrollTo(x, y + 1600);
            }
            else { // scroll up : 한칸 Lower 검색
                // Scrolling has not yet reached past the centre page, so nothing moves.
                if (itemVisible <= 1)
                    return (false);

                // Moving forward a day: the first grid is dropped and a grid for the day after the
                // new centre is added at the end, then the scroll moves back one page to make up
                // for it.
                layout.removeViewAt(0);
                setNagateDate(DateUtil.addDays(m_dtNow, 1));

                aView = new AppointmentGridView(scrollView.getContext(),
                        DateUtil.addDays(m_dtNow, 1), m_szCollectionId, mActivity, callback);
                layout.addView(aView);

                scrollView.scrollTo(x, y - 1600);

            }

            setDateTitle(DateUtil.formatDate(m_dtNow, "yyyy-MM-dd E"));
            // True only in day mode, after the grids have been shifted; the other modes return
            // false.
            return (true);
        }
        else if (m_nScheduleType == ScheduleType.WEEK_SCHEDULE) {
            // DIRECTION_DOWN moves forward one week. DIRECTION_UP moves back one week. Any other
            // value rebuilds the same week.
            view2 = (CalendarView2)layout.getChildAt(0);
            if (view2 != null) {
                if (direct == ScrollFlingTouchListener.DIRECTION_DOWN)
                    setNagateDate(DateUtil.addDays(m_dtNow, 7));
                else if (direct == ScrollFlingTouchListener.DIRECTION_UP)
                    setNagateDate(DateUtil.addDays(m_dtNow, -7));

                // The whole week view is rebuilt around the new date and its title is updated.
                layout.removeAllViews();

                WeekCalendarInitial();
            }
        }
        else if (m_nScheduleType == ScheduleType.MONTH_SCHEDULE) {
            view = (CalendarView)layout.getChildAt(0);
            if (view != null) {
                if (direct == ScrollFlingTouchListener.DIRECTION_DOWN) {
                    // Steps from the month view's own date, the first of its month, so the new
                    // m_dtNow is also a first day.
                    dt = DateUtil.addMonths(view.m_dtNow, 1);

                    setNagateDate(dt);
                }
                else if (direct == ScrollFlingTouchListener.DIRECTION_UP) {
                    dt = DateUtil.addMonths(view.m_dtNow, -1);

                    setNagateDate(dt);
                }

                // With any other direction m_dtNow is kept and the same month is rebuilt from it.
                layout.removeAllViews();

                view = new CalendarView(scrollView.getContext(),
                        getContentHeight(), getContentWidth(),
                        m_dtNow, m_szCollectionId, mActivity, callback);


                layout.addView(view,0);
                setDateTitle(DateUtil.formatDate(m_dtNow, "yyyy-MM"));
            }
        }
        else if (m_nScheduleType == ScheduleType.WORK_SCHEDULE) {
            // the list view handles its own scrolling
        }



        return (false);
    }





}
