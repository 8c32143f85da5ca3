package net.velrirel.framework.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.calendar.view.WeekRowLayout;
import app.service.contact.FolderType;
import app.util.RestSyncClient;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.controls.DateTimeSelector;
import net.velrirel.framework.controls.TitleSpinner;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import restsyncware.TestServer;

/** The workgroup calendar: a schedule saved in ScheduleEditor to the server, shown by CalendarViewer. */
@RunWith(RobolectricTestRunner.class)
public class WorkgroupCalendarTest {
	static final String GROUP = RestSyncClient.GetConferenceId(FolderType.CALENDAR_FOLDER.ordinal(), 12L);

	static void await(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	static boolean shows(View view, String text) {
		List<View> labels = new ArrayList<>();
		collect(view, TextView.class, labels);
		for (View label : labels)
			if (((TextView) label).getText().toString().contains(text)) return true;
		return false;
	}

	static ScheduleEditor save(String subject, Date start, int frequency) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleEditor.class)
				.putExtra("TYPE", 1).putExtra("Inbox", GROUP);
		ScheduleEditor editor = Robolectric.buildActivity(ScheduleEditor.class, intent).setup().get();
		((TitleTextEdit) editor.findViewById(R.id.subject_edit)).setContent(subject);
		((DateTimeSelector) editor.findViewById(R.id.start_selector)).setDate(start, false);
		((DateTimeSelector) editor.findViewById(R.id.end_selector)).setDate(new Date(start.getTime() + 3600000L), false);
		((TitleSpinner) editor.findViewById(R.id.frequency_spinner)).getSpinner().setSelection(frequency);
		shadowOf(editor).clickMenuItem(9);
		await(editor);
		return editor;
	}

	/** CalendarViewer as WorkgroupContentsActivity starts it for the group, after its events arrived. */
	static CalendarViewer monthView() throws InterruptedException {
		return view(null);
	}

	static CalendarViewer view(String mode) throws InterruptedException {
		Workgroup group = new Workgroup();
		group.m_key.serverId = GROUP;
		group.szGroupName = "Planning";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarViewer.class)
				.putExtra("bundle", new WorkgroupParcelable(0, group)).putExtra("ID", mode);
		CalendarViewer viewer = Robolectric.buildActivity(CalendarViewer.class, intent).setup().visible().get();
		settle();
		return viewer;
	}

	@Test
	@Config(qualifiers = "h1600dp") // every week row of the month on screen
	public void weeklyScheduleShowsOnEachWeekOfTheMonthView() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		TestServer.signIn(app, TestServer.start(app), "planner@example.com", "secret");
		Date today = new Date();
		Date start = new Date(today.getYear(), today.getMonth(), 3, 10, 0);

		ScheduleEditor editor = save("Weekly review", start, 1); // Every week
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		CalendarViewer viewer = monthView();
		List<View> cells = new ArrayList<>();
		collect(viewer.getWindow().getDecorView(), WeekRowLayout.class, cells);
		int expected = 0;
		for (View view : cells) {
			WeekRowLayout cell = (WeekRowLayout) view;
			boolean due = cell.date.getDay() == start.getDay() && !cell.date.before(new Date(start.getYear(), start.getMonth(), start.getDate()));
			if (due) expected++;
			assertEquals(cell.date.toString(), due, DeviceCalendarTest.visibleTexts(cell).contains("Weekly review"));
		}
		assertTrue(expected >= 4);
	}

	@Test
	public void todaysScheduleShowsInTheDayWeekAndListViews() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		TestServer.signIn(app, TestServer.start(app), "planner@example.com", "secret");
		Date today = new Date();
		save("Site walk", new Date(today.getYear(), today.getMonth(), today.getDate(), 11, 0), 0);

		assertTrue(shows(view("Day").getWindow().getDecorView(), "Site walk"));
		assertTrue(shows(view("Week").getWindow().getDecorView(), "Site walk"));
		assertTrue(shows(view("List").getWindow().getDecorView(), "Site walk"));
	}

	@Test
	public void sundaysScheduleShowsInTheWeekView() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		TestServer.signIn(app, TestServer.start(app), "planner@example.com", "secret");
		Date today = new Date();
		save("Picnic", new Date(today.getYear(), today.getMonth(), today.getDate() + (7 - today.getDay()) % 7, 11, 0), 0);

		assertTrue(DeviceCalendarTest.visibleTexts(view("Week").getWindow().getDecorView()).contains("Picnic"));
	}
}
