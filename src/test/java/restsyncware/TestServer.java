package restsyncware;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import activesync.contacts.Contact;
import activesync.contacts.ContactsSyncer;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import app.auth.AuthRecord;
import app.auth.AuthSyncClient;
import app.util.FolderKey;
import app.util.RestSyncClient;
import app.util.SyncAction;
import app.util.SyncRecord;
import net.velrirel.framework.CommonVariables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Starts a fresh server stand-in on a free loopback port and points the app's RestUrl setting at it. */
public final class TestServer {

	private TestServer() {}

	/** Returns the stand-in's base URL, now the app's RestUrl (in its "Story.Recorder" settings and in memory). */
	public static String start(Context context) throws IOException {
		String url = RestSyncWare.start(0);
		context.getSharedPreferences("Story.Recorder", Context.MODE_PRIVATE).edit().putString("RestUrl", url).commit();
		if (context.getApplicationContext() instanceof CommonVariables)
			((CommonVariables) context.getApplicationContext()).setRestMasterUrl(url);
		return url;
	}

	/**
	 * Registers a member as the client does (Cmd=RegisterMember, the password in X-Authorization) and
	 * returns the reply's key: serverId the member's id, status 1 created, 11 e-mail taken, 3 not an e-mail.
	 */
	public static FolderKey register(String url, String email, String password) throws InterruptedException {
		Replies replies = new Replies();
		RestSyncClient client = new RestSyncClient(replies);
		client.SetConnectPoint(url, null, email, password, "WithNote");
		SyncRecord member = new SyncRecord();
		client.addRequestRecord(member, SyncAction.SYNC_CREATE);
		client.RequestRecord(client.GetConnectUrl("RegisterMember"), "POST", client.GetXmlRecord(member), SyncAction.SYNC_CREATE);
		replies.await(client);
		return member.m_key;
	}

	/** Registers a named member through ContactsSyncer, as the register screens do; the record carries the reply's status. */
	public static Contact register(String url, String email, String first, String last) throws InterruptedException {
		Contact me = new Contact();
		me.firstName = first;
		me.lastName = last;
		PhoneEntry address = new PhoneEntry();
		address.type = PhoneType.EMAIL_ADDRESS.ordinal();
		address.value = email;
		me.emails.add(address);
		Replies replies = new Replies();
		ContactsSyncer register = new ContactsSyncer(replies);
		register.SetConnectPoint(url, "", email, "secret", "Service", "WithNote");
		register.registerRecord(me);
		replies.await(register);
		return me;
	}

	/**
	 * Registers the member and signs in as LoginActivity does: Authentication/Get through
	 * AuthSyncClient, and the answer becomes the app's AuthRecord. Returns that record.
	 */
	public static AuthRecord signIn(Context context, String url, String email, String password) throws InterruptedException {
		register(url, email, password);
		Replies replies = new Replies();
		AuthSyncClient auth = new AuthSyncClient(replies);
		auth.SetConnectPoint(url, null, email, password, null, null, "Service", "WithNote");
		auth.postAuthentication();
		AuthRecord record = replies.await(auth).<AuthRecord>records().get(0);
		record.setHost(email);
		record.setPassword(password);
		CommonVariables app = (CommonVariables) context.getApplicationContext();
		app.setAuthRecord(record, false);
		app.m_szDomain = email.substring(email.indexOf('@') + 1);
		app.authRecord.configure(app.m_szRestUrl, null, null, null);
		return record;
	}

	/** Collects what a client thread posts to its handler: what 1 start, 2 record (arg1 action), 0 done, -1 error. */
	public static final class Replies extends Handler {
		public final List<Message> messages = new ArrayList<>();

		public Replies() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			Message copy = Message.obtain();
			copy.copyFrom(msg);
			messages.add(copy);
		}

		/** Waits for the client thread to end, then delivers what it posted. */
		public Replies await(Thread client) throws InterruptedException {
			client.join(10000);
			shadowOf(Looper.getMainLooper()).idle();
			return this;
		}

		/** The objects of the what = 2 messages, in order. */
		@SuppressWarnings("unchecked")
		public <T> List<T> records() {
			List<T> list = new ArrayList<>();
			for (Message m : messages)
				if (m.what == 2) list.add((T) m.obj);
			return list;
		}
	}
}
