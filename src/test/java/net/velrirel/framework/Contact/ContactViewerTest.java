package net.velrirel.framework.Contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import app.file.CellTemplate;
import app.file.ItemAdapter;
import com.android.providers.contacts.ContactsProvider;
import net.velrirel.framework.items.PhotoItem;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ContactViewer shows a device contact named by "contactId"; its rows dial, mail and open the editor. */
@RunWith(RobolectricTestRunner.class)
public class ContactViewerTest {

	@Test
	public void deviceContactIsShownAndItsRowsAct() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Contact c = new Contact();
		c.fullName = "Yuna Choi";
		PhoneEntry phone = new PhoneEntry();
		phone.type = PhoneType.CELL_PHONETYPE.ordinal();
		phone.value = "010-5555-1212";
		c.phones.add(phone);
		PhoneEntry mail = new PhoneEntry();
		mail.type = PhoneType.EMAIL_ADDRESS.ordinal();
		mail.value = "yuna@example.com";
		c.emails.add(mail);
		new ContactsHelper().insertContact(cr, c);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactViewer.class).putExtra("contactId", c.m_key.serverId);
		ContactViewer viewer = Robolectric.buildActivity(ContactViewer.class, intent).setup().get();
		ListView list = viewer.findViewById(R.id.list);
		ItemAdapter adapter = (ItemAdapter) list.getAdapter();
		assertEquals("Yuna Choi", ((PhotoItem) adapter.getItem(0)).text);

		int phoneRow = rowOf(adapter, "010-5555-1212");
		shadowOf(list).performItemClick(phoneRow);
		Intent dial = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-5555-1212", dial.getDataString());

		shadowOf(list).performItemClick(rowOf(adapter, "yuna@example.com"));
		assertEquals("mailto:yuna@example.com", shadowOf(viewer).getNextStartedActivity().getDataString());

		shadowOf(viewer).clickMenuItem(1);
		Intent edit = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ContactEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(c.m_key.serverId, edit.getStringExtra("contactId"));
	}

	private static int rowOf(ItemAdapter adapter, String subtext) {
		for (int i = 0; i < adapter.getCount(); i++) {
			CellTemplate cell = adapter.getItem(i);
			if (cell instanceof net.velrirel.framework.items.SubtextItem && subtext.equals(((net.velrirel.framework.items.SubtextItem) cell).subtext))
				return i;
		}
		throw new AssertionError("no row " + subtext);
	}
}
