package net.velrirel.framework.codes;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import activesync.contacts.PhoneType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The code tables in res/xml load through CodeTable and carry the values the screens store. */
@RunWith(RobolectricTestRunner.class)
public class CodeTableTest {

	@Test
	public void everyFieldTableLoadsWithEntries() {
		Context context = RuntimeEnvironment.getApplication();
		for (ContactField field : new ContactField[] { ContactField.PHONE, ContactField.EMAIL, ContactField.ADDRESS,
				ContactField.MEETING, ContactField.ATTENDEE, ContactField.ATTENDEESTATUS, ContactField.BUSY,
				ContactField.RECURRENCE, ContactField.SENSITIVITY, ContactField.ALARM, ContactField.RESPONSE,
				ContactField.LANGUAGE, ContactField.SERVICETYPE, ContactField.SERVICEMODE, ContactField.SERVICEOPTION,
				ContactField.DURATION, ContactField.CONTENT_STATUS, ContactField.CONTENT_CATEGORY }) {
			CodeTable table = new CodeTable();
			table.GetRecords(context, field);
			assertEquals(field.name(), true, table.GetRecords().size() > 0);
		}
	}

	@Test
	public void descriptionsMapToStoredCodes() {
		CodeTable phones = new CodeTable();
		phones.GetRecords(RuntimeEnvironment.getApplication(), ContactField.PHONE);
		assertEquals(PhoneType.CELL_PHONETYPE.ordinal(), phones.GetValue("Mobile"));
		assertEquals("Work fax", phones.GetCodeDescription(PhoneType.WORKFAX_PHONETYPE.ordinal()));
		assertEquals(0, phones.GetPosition(PhoneType.CELL_PHONETYPE.ordinal()));
		assertEquals(0, phones.GetValue("no such type"));

		CodeTable durations = new CodeTable();
		durations.GetRecords(RuntimeEnvironment.getApplication(), ContactField.DURATION);
		assertEquals(1440, durations.GetValue("All day"));
	}
}
