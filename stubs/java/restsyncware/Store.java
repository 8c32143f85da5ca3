// Stands in for the app's server (RestSyncWare): the in-memory store of the local replacement.
package restsyncware;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Members, synced records and stored files. Ids come from one counter, so a ServerId names one
 * member or record whatever its class; every change takes the next sequence number, which is what
 * SyncKey, RecordSyncKey and SequenceId count. Clients name a member by its account id, the e-mail
 * it signed up with (account); registration and sign-in report its number (MemberID).
 */
final class Store {

	static final class Member {
		long id;
		String email;
		String password;
		String name;
		Element contact;
		int assign = 1; // AssignStatus.ASSIGN
		String driverToken = UUID.randomUUID().toString().replace("-", "");
		String licenceToken = UUID.randomUUID().toString().replace("-", "");
		String pushToken;
		int pushType;
		boolean pushNotification;
		long lastPing;
		Date created = new Date();
		Date revision = created;
		long seq; // the change that last touched its record
	}

	static final class Record {
		long id;
		long seq;
		String cls;
		String folder;
		String clientId;
		Member owner;
		Element data;
		boolean deleted;
		long copyOf;
		int role; // a member's PrivilegeLevel in the workgroup it was put into
		Map<Long, Integer> scores = new LinkedHashMap<>();
		Map<Long, Integer> votes = new LinkedHashMap<>();
		Map<Integer, Map<Long, Integer>> marks = new LinkedHashMap<>(); // Estimate Type 1 bookmark, 2 warning, 3 subscribe
	}

	final Map<String, Member> members = new LinkedHashMap<>();
	final List<Record> records = new ArrayList<>();
	final Map<String, byte[]> files = new LinkedHashMap<>();
	private long lastId;
	long seq;

	long nextId() {
		return ++lastId;
	}

	Member member(String email) {
		return email == null ? null : members.get(email.toLowerCase());
	}

	Member memberById(long id) {
		for (Member m : members.values())
			if (m.id == id) return m;
		return null;
	}

	/** A member by its account id: the e-mail address it signed up with (its number is taken too). */
	Member account(String id) {
		Member m = member(id);
		return m != null ? m : memberById(number(id));
	}

	Member memberByToken(String driverToken, String licenceToken) {
		for (Member m : members.values())
			if (m.driverToken.equals(driverToken) && m.licenceToken.equals(licenceToken)) return m;
		return null;
	}

	Member addMember(String email, String password, String name, Element contact) {
		Member m = new Member();
		m.id = nextId();
		m.email = email.toLowerCase();
		m.password = password;
		m.name = name;
		m.contact = contact;
		members.put(m.email, m);
		m.seq = ++seq;
		return m;
	}

	Record record(String id) {
		long n = number(id);
		for (Record r : records)
			if (r.id == n && !r.deleted) return r;
		return null;
	}

	/** The record of that class under id, else any record under id (a comment's poll shares its id). */
	Record record(String id, String cls) {
		for (Record r : records)
			if (r.id == number(id) && !r.deleted && r.cls.equals(cls)) return r;
		return record(id);
	}

	Record add(String cls, String folder, Member owner, String clientId, Element data) {
		Record r = new Record();
		r.id = nextId();
		r.cls = cls;
		r.folder = folder;
		r.owner = owner;
		r.clientId = clientId;
		r.data = data;
		records.add(r);
		touch(r);
		return r;
	}

	void touch(Record r) {
		r.seq = ++seq;
	}

	/** The folder part of a collection id: "12:e" gives "12"; empty gives "0". */
	static String folder(String collectionId) {
		if (collectionId == null || collectionId.isEmpty()) return "0";
		int p = collectionId.indexOf(':');
		return p < 0 ? collectionId : collectionId.substring(0, p);
	}

	/** The leading number of an id such as "42" or "42:1a"; -1 when there is none. */
	static long number(String id) {
		try {
			return Long.parseLong(folder(id).trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** The stored file whose name is key, or else the latest whose last path part matches. */
	byte[] file(String key) {
		key = fileKey(key);
		byte[] data = files.get(key);
		if (data != null) return data;
		String name = key.substring(key.lastIndexOf('/') + 1);
		for (Map.Entry<String, byte[]> e : files.entrySet())
			if (e.getKey().endsWith("/" + name) || e.getKey().equals(name)) data = e.getValue();
		return data;
	}

	static String fileKey(String path) {
		path = path.replace('\\', '/');
		while (path.startsWith("/")) path = path.substring(1);
		while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		return path;
	}
}
