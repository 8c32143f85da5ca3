package net.velrirel.framework.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import net.velrirel.framework.controls.ToggleIconTextView;
import net.velrirel.framework.sync.Appointment;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;

import restsyncware.TestServer;

/** The personal to-do list in ToDoActivity: add with the inline editor, check, and see it among the completed. */
@RunWith(RobolectricTestRunner.class)
public class PersonalToDoTest {
	static ToggleIconTextView find(View view) {
		if (view instanceof ToggleIconTextView) return (ToggleIconTextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ToggleIconTextView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void addCheckAndListCompleted() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		app.syncCheck = true;
		TestServer.signIn(app, TestServer.start(app), "me@example.com", "secret");

		ToDoActivity activity = Robolectric.buildActivity(ToDoActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.list);
		assertEquals(0, list.getAdapter().getCount());

		// + opens the inline editor; confirming stores the to-do and lists it
		activity.findViewById(R.id.buttonFloat).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.textEdit)).setText("Water plants");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Water plants", ((TodoListItem) list.getAdapter().getItem(0)).text);
		List<Appointment> open = app.todoTable.GetToDoList(new Date(), 10, false);
		assertEquals(1, open.size());
		assertEquals("Water plants", open.get(0).szSubject);

		// checking it completes it in the table
		list.getChildAt(0).findViewById(R.id.check_icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.todoTable.GetToDoList(new Date(), 10, false).isEmpty());
		assertEquals(1, app.todoTable.GetToDoList(new Date(), 10, true).size());

		// the toggle shows the completed list
		find(activity.getWindow().getDecorView()).ToggleButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Water plants", ((TodoListItem) list.getAdapter().getItem(0)).text);
	}
}
