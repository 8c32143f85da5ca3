package net.velrirel.framework.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpDefaultUrlEditor returns the server URL it was given, edited, with the scheme added. */
@RunWith(RobolectricTestRunner.class)
public class HttpDefaultUrlEditorTest {

	private HttpDefaultUrlEditor open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HttpDefaultUrlEditor.class).putExtra("Url", url);
		return Robolectric.buildActivity(HttpDefaultUrlEditor.class, intent).setup().get();
	}

	@Test
	public void editedUrlComesBackWithItsScheme() {
		HttpDefaultUrlEditor editor = open("http://old.example.com");
		assertEquals("http://old.example.com", ((EditText) editor.findViewById(R.id.edit)).getText().toString());
		((EditText) editor.findViewById(R.id.edit)).setText("story.example.com:8080");
		shadowOf(editor).clickMenuItem(1);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("http://story.example.com:8080", shadowOf(editor).getResultIntent().getStringExtra("Url"));
	}

	@Test
	public void unchangedUrlReturnsNoResult() {
		HttpDefaultUrlEditor editor = open("http://old.example.com");
		shadowOf(editor).clickMenuItem(1);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}
}
