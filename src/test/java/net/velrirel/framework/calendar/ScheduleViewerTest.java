package net.velrirel.framework.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import app.activesync.calendar.CalendarEvent;
import app.service.contact.FolderType;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import restsyncware.TestServer;

/** A saved schedule in ScheduleViewer: shown, edited on the server through the editor, and deleted from the server. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleViewerTest {

	@Test
	public void scheduleIsShownEditedAndDeleted() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		TestServer.signIn(app, TestServer.start(app), "viewer@example.com", "secret");
		Date today = new Date();
		WorkgroupCalendarTest.save("Dentist", new Date(today.getYear(), today.getMonth(), 10, 9, 0), 0);
		CalendarEvent saved = (CalendarEvent) CommonVariables.RestDataSync.GetRecord(FolderType.CALENDAR_FOLDER);
		assertEquals("Dentist", saved.subject);

		Intent intent = new Intent(app, ScheduleViewer.class).putExtra("Inbox", WorkgroupCalendarTest.GROUP);
		ScheduleViewer viewer = Robolectric.buildActivity(ScheduleViewer.class, intent).setup().get();
		assertTrue(WorkgroupCalendarTest.shows(viewer.findViewById(R.id.subject), "Dentist"));

		shadowOf(viewer).clickMenuItem(R.id.save);
		Intent edit = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ScheduleEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(WorkgroupCalendarTest.GROUP, edit.getStringExtra("Inbox"));
		ScheduleEditor editor = Robolectric.buildActivity(ScheduleEditor.class, edit).setup().get();
		((TitleTextEdit) editor.findViewById(R.id.subject_edit)).setContent("Dentist at ten");
		shadowOf(editor).clickMenuItem(9);
		WorkgroupCalendarTest.await(editor);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		CommonVariables.RestDataSync.Clear();
		assertTrue(WorkgroupCalendarTest.shows(WorkgroupCalendarTest.monthView().getWindow().getDecorView(), "Dentist at ten"));

		shadowOf(viewer).clickMenuItem(android.R.id.home);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WorkgroupCalendarTest.await(viewer);
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

		CommonVariables.RestDataSync.Clear();
		assertFalse(WorkgroupCalendarTest.shows(WorkgroupCalendarTest.monthView().getWindow().getDecorView(), "Dentist"));
	}

	@Test
	public void scheduleDeletedInTheEditorClosesTheEditorAndTheViewer() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		TestServer.signIn(app, TestServer.start(app), "viewer@example.com", "secret");
		Date today = new Date();
		WorkgroupCalendarTest.save("Dentist", new Date(today.getYear(), today.getMonth(), 10, 9, 0), 0);
		Intent intent = new Intent(app, ScheduleViewer.class).putExtra("Inbox", WorkgroupCalendarTest.GROUP);
		ScheduleViewer viewer = Robolectric.buildActivity(ScheduleViewer.class, intent).setup().get();

		shadowOf(viewer).clickMenuItem(R.id.save);
		Intent edit = shadowOf(viewer).getNextStartedActivityForResult().intent;
		ScheduleEditor editor = Robolectric.buildActivity(ScheduleEditor.class, edit).setup().get();
		shadowOf(editor).clickMenuItem(11);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WorkgroupCalendarTest.await(editor);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		shadowOf(viewer).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue(viewer.isFinishing());
		CommonVariables.RestDataSync.Clear();
		assertFalse(WorkgroupCalendarTest.shows(WorkgroupCalendarTest.monthView().getWindow().getDecorView(), "Dentist"));
	}
}
