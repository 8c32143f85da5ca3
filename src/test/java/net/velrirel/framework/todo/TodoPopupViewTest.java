package net.velrirel.framework.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;

import app.activesync.calendar.Attendee;
import app.activesync.calendar.AttendeeRole;
import app.activesync.calendar.AttendeeStatus;
import app.mail.activesync.Reply;
import app.util.DateUtil;
import app.util.RequestType;
import app.util.SyncAction;
import net.velrirel.framework.calendar.DeviceCalendarTest;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.framework.sync.CalendarSyncHandler;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The item popup on a linked schedule (a vCalendar in a reply): shown across the screen, and saved to the phone's calendar. */
@RunWith(RobolectricTestRunner.class)
public class TodoPopupViewTest {

	@Test
	public void linkedScheduleIsShownAndSavedToTheDeviceCalendar() {
		android.content.ContentResolver resolver = DeviceCalendarTest.deviceCalendar();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
		Reply reply = new Reply();
		reply.type = ItemBridge.MIME_CALENDAR;
		reply.content = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Site visit\r\nLOCATION:North gate\r\n"
				+ "DTSTART:20301104T090000Z\r\nDTEND:20301104T100000Z\r\nDESCRIPTION:Bring hard hats\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

		TodoPopupView popup = new TodoPopupView(activity, 0);
		List<Integer> actions = new ArrayList<>();
		popup.setClickListner(new ViewSelectListener() {
			@Override
			public void selectView(View view, int action) {
				actions.add(action);
			}
		}, true);
		popup.setPreviewLoad(reply, 0, 0, false, false);
		popup.show(activity.getWindow().getDecorView());
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
		View content = windows.get(windows.size() - 1);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(content.getWidth() > activity.getWindow().getDecorView().getWidth() / 2);
		ScheduleEditView schedule = (ScheduleEditView) ((ViewGroup) content.findViewById(R.id.popup_layout)).getChildAt(0);
		assertEquals("Site visit", ((TitleTextEdit) schedule.findViewById(R.id.subject_edit)).getText());
		assertEquals("North gate", ((TitleTextEdit) schedule.findViewById(R.id.position_edit)).getText());

		content.findViewById(R.id.save_button).performClick();
		assertEquals(List.of(SyncAction.SYNC_RESERVED.ordinal()), actions);
		Cursor events = resolver.query(CalendarContract.Events.CONTENT_URI,
				new String[] { CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION }, null, null, null);
		assertTrue(events.moveToFirst());
		assertEquals("Site visit", events.getString(0));
		assertEquals("North gate", events.getString(1));
		events.close();
	}

	/** A to-do completed after the app started shows its completion box checked in its popup. */
	@Test
	public void todoCompletedSinceStartShowsItsBoxChecked() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
		long loaded = DateUtil.LOADED_AT.getTime();
		for (int i = 0; i < 100 && System.currentTimeMillis() <= loaded + 1; i++) Thread.sleep(5);
		Appointment todo = new Appointment();
		todo.szSubject = "Call the plumber";
		todo.dtStart = DateUtil.truncateToDay(new Date());
		todo.dtEnd = DateUtil.FUTURE_DATE;
		todo.dtTerminate = new Date(loaded + 1);

		TodoPopupView popup = new TodoPopupView(activity, 0);
		popup.setContentLoad(todo, 0, false, true);
		popup.show(activity.getWindow().getDecorView());
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
		View content = windows.get(windows.size() - 1);
		assertTrue(((CheckBox) content.findViewById(R.id.check_datetime_selector).findViewById(R.id.title)).isChecked());
	}

	/** A linked to-do file that lists an attendee, read through CalendarSyncHandler as the popup reads it. */
	private static Attendee linkedTodoAttendee(String attendee) throws Exception {
		File file = File.createTempFile("vtodo.", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><Sync><Collections><Collection><Commands><Fetch><ApplicationData>"
				+ "<Subject>Call the plumber</Subject><Attendees><Attendee>" + attendee
				+ "</Attendee></Attendees></ApplicationData></Fetch></Commands></Collection></Collections></Sync>");
		CalendarSyncHandler reader = new CalendarSyncHandler();
		reader.FileReader(file.getPath(), RequestType.FETCH_RECORDS);
		return ((Appointment) reader.GetRequestArray().get(0)).attendeeArray.get(0);
	}

	@Test
	public void linkedTodoFileKeepsAttendeeEmailAndName() throws Exception {
		Attendee attendee = linkedTodoAttendee("<Email>bob@example.com</Email><Name>Bob Stone</Name>");
		assertEquals("bob@example.com", attendee.address);
		assertEquals("Bob Stone", attendee.displayName);
	}

	/** Status 3 is accepted and type 2 optional on the wire, as Attendee.status and Attendee.role count them. */
	@Test
	public void linkedTodoFileKeepsAttendeeStatusAndType() throws Exception {
		Attendee attendee = linkedTodoAttendee("<Email>bob@example.com</Email><AttendeeStatus>3</AttendeeStatus><AttendeeType>2</AttendeeType>");
		assertEquals(AttendeeStatus.ACCEPTED.ordinal(), attendee.status);
		assertEquals(AttendeeRole.OPTIONAL.ordinal(), attendee.role);
	}
}
