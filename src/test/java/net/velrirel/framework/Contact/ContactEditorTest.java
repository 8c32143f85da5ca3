package net.velrirel.framework.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.widget.ListView;

import activesync.contacts.Contact;
import com.android.providers.contacts.ContactsProvider;
import net.velrirel.framework.controls.TitleTextEdit;
import net.velrirel.story.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A device contact made in ContactEditor, with its name from BasicEditor, lands in the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditorTest {

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@Test
	public void newContactIsSavedToTheProvider() {
		ContactEditor editor = Robolectric.buildActivity(ContactEditor.class).setup().get();
		ListView list = editor.findViewById(R.id.list);
		shadowOf(list).performItemClick(1);

		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(BasicEditor.class.getName(), started.intent.getComponent().getClassName());
		BasicEditor names = Robolectric.buildActivity(BasicEditor.class, started.intent).setup().get();
		((TitleTextEdit) names.findViewById(R.id.familyname_edit)).setContent("Han");
		((TitleTextEdit) names.findViewById(R.id.firstname_edit)).setContent("Sora");
		shadowOf(names).clickMenuItem(1);
		assertTrue(names.isFinishing());
		shadowOf(editor).receiveResult(started.intent, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());

		shadowOf(editor).clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContactsHelper helper = new ContactsHelper();
		Contact saved = helper.GetContact(cr, helper.GetLocalContacts(cr, false).get(0).m_key.serverId, true);
		assertEquals("HanSora", saved.fullName);
		assertEquals("Han", saved.lastName);
		assertEquals("Sora", saved.firstName);
	}
}
