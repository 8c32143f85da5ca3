// Stands in for the app's server (RestSyncWare and RestStorage), which can't be had here: a small
// working replacement on the JDK's HTTP server that keeps everything in memory.
package restsyncware;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import restsyncware.Store.Member;
import restsyncware.Store.Record;

/**
 * Answers POST {url}/RestSyncWare?user=..&Cmd=.. (Settings, Score, ForgotPassword,
 * RetryMemberRegister, RegisterMember, Sync, Search, FolderSync, GetHierarchy, Ping, CopyItems,
 * MoveItems) and GET/POST {url}/RestStorage/Virtual* from what it has stored. Replies are compact
 * XML; Status 1 is success.
 */
public final class RestSyncWare {

	public static final int DEFAULT_PORT = 8631;

	static final String[] SERVICES = { "WithNote", "Member", "Friends", "Workgroup" };
	// FolderType.USER_GENERIC: the type workgroup folders are listed with
	static final int WORKGROUP_FOLDER_TYPE = 18;
	private static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	// the alphabet of the client's password encoding (CustomBase64)
	private static final String CUSTOM = "B9ZjMzCnDOEy3dGpbIJ6kLS+T0HUP4YxcQofVth7WliAmea/rNgsFwu8v2RKq51X";

	private final Store store = new Store();

	/** Starts a stand-in on 127.0.0.1 (port 0 takes a free one) and returns its base URL. */
	public static String start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		RestSyncWare ware = new RestSyncWare();
		server.createContext("/", ware::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "RestSyncWare");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		String url = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("RestSyncWare stand-in listening on " + url);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.contains("/RestStorage/") || path.endsWith("/Download/download.aspx")) {
				storage(ex, path.substring(path.lastIndexOf('/') + 1), q, body);
			} else if (path.endsWith("/RestSyncWare") || q.containsKey("Cmd")) {
				String reply;
				synchronized (store) {
					reply = command(ex, q, Xml.parse(body));
				}
				if (reply == null) send(ex, 401, new byte[0], null);
				else if (reply.isEmpty()) send(ex, 400, new byte[0], null);
				else send(ex, 200, reply.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
			} else {
				send(ex, 404, new byte[0], null);
			}
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	/** The reply; null for 401 (not signed in), "" for 400 (no command or body). */
	private String command(HttpExchange ex, Map<String, String> q, Element root) throws Exception {
		String cmd = q.getOrDefault("Cmd", "");
		if (cmd.equals("RegisterMember")) return root == null ? "" : register(ex.getRequestHeaders(), q, root);
		if (cmd.equals("ForgotPassword") || cmd.equals("RetryMemberRegister"))
			return root == null ? "" : settings(null, root, ex);
		Member m = authenticate(ex.getRequestHeaders());
		if (m == null) return null;
		switch (cmd) {
		case "Settings":
		case "Score":
			return root == null ? "" : settings(m, root, ex);
		case "Sync":
			return root == null ? "" : sync(m, root);
		case "Search":
			return root == null ? "" : search(m, root);
		case "FolderSync":
		case "GetHierarchy":
			return folders(m, root, cmd.equals("GetHierarchy"));
		case "Ping":
			return ping(m, root);
		case "CopyItems":
		case "MoveItems":
			return root == null ? "" : move(m, root, cmd.equals("CopyItems"));
		default:
			return "";
		}
	}

	// ---- accounts

	/** X-Authorization "Basic base64(user:password)", or "Basic {driverToken}" with X-Licence. */
	private Member authenticate(Headers h) {
		String auth = h.getFirst("X-Authorization");
		if (auth == null || !auth.startsWith("Basic ")) return null;
		String value = auth.substring(6).trim();
		String licence = h.getFirst("X-Licence");
		if (licence != null && licence.startsWith("Licence ")) {
			Member m = store.memberByToken(value, licence.substring(8).trim());
			if (m != null) return m;
		}
		return login(value);
	}

	private Member login(String basic) {
		String[] up = credentials(basic);
		Member m = up == null ? null : store.member(up[0]);
		return m != null && m.password.equals(up[1]) ? m : null;
	}

	/** {user, password} from base64(user:password), or null. */
	private static String[] credentials(String basic) {
		try {
			String s = new String(Base64.getMimeDecoder().decode(basic), StandardCharsets.UTF_8);
			int p = s.indexOf(':');
			return p < 0 ? null : new String[] { s.substring(0, p), s.substring(p + 1) };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private String register(Headers h, Map<String, String> q, Element root) {
		String auth = h.getFirst("X-Authorization");
		String[] up = auth != null && auth.startsWith("Basic ") ? credentials(auth.substring(6).trim()) : null;
		StringBuilder b = new StringBuilder();
		for (Element add : commands(root, "Add")) {
			Element data = Xml.child(add, "ApplicationData");
			String email = q.get("user");
			if (email == null || email.isEmpty()) email = Xml.deepText(data, "Email1Address");
			int status = email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 3
					: store.member(email) != null ? 11 : 1;
			Member m = null;
			if (status == 1) {
				String name = Xml.deepText(data, "FileAs");
				if (name == null || name.isEmpty()) {
					String first = Xml.deepText(data, "FirstName"), last = Xml.deepText(data, "LastName");
					name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
				}
				m = store.addMember(email, up == null ? "" : up[1], name.isEmpty() ? email : name, data);
			}
			b.append("<Add>").append(Xml.tag("ClientId", Xml.text(add, "ClientId")))
					.append(m == null ? "" : Xml.tag("ServerId", m.id)).append(Xml.tag("Status", status)).append("</Add>");
		}
		return syncReply(Xml.deepText(root, "CollectionId"), store.seq, b.toString(), "");
	}

	private String settings(Member m, Element root, HttpExchange ex) {
		StringBuilder b = new StringBuilder("<Settings><Status>1</Status>");
		for (Element x : Xml.children(root)) {
			String name = x.getNodeName();
			if (name.equals("Authentication")) {
				b.append(m == null ? "<Authentication><Get><Status>3</Status></Get></Authentication>" : authentication(m, ex));
				continue;
			}
			Element set = Xml.child(x, "Set");
			String extra = "";
			int status = 1;
			switch (m == null && !name.matches("ForgotPassword|RetryMemberRegister") ? "" : name) {
			case "UserPassword":
				m.password = decodePassword(Xml.text(set, "Password"));
				m.revision = new Date();
				break;
			case "MemberAssign": {
				Member t = store.member(Xml.text(set, "MemberNick"));
				if (t == null) status = 5;
				else {
					t.assign = number(Xml.text(set, "MemberStatus"), t.assign);
					t.revision = new Date();
				}
				break;
			}
			case "PushDevice":
				m.pushToken = Xml.text(set, "DeviceId");
				m.pushType = number(Xml.text(set, "SetType"), 0);
				m.pushNotification = "1".equals(Xml.text(set, "SetPushNotification"));
				break;
			case "Estimate": {
				Record r = store.record(Xml.text(set, "DestinationID"));
				if (r == null) status = 5;
				else {
					int type = number(Xml.text(set, "Type"), 0);
					if (type >= 1 && type < MARKS.length) r.marks.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(m.id, number(Xml.text(set, "Score"), 0));
					else r.scores.put(m.id, number(Xml.text(set, "Score"), 0));
					store.touch(r);
					extra = Xml.tag("TotalScore", total(r)) + Xml.tag("ScorePaticiants", r.scores.size());
				}
				break;
			}
			case "ForgotPassword":
			case "RetryMemberRegister":
				status = store.member(Xml.text(set, "EmailAddress")) != null ? 1 : 5;
				break;
			default:
				status = 4;
			}
			b.append('<').append(name).append("><Set>").append(Xml.tag("Status", status)).append(extra)
					.append("</Set></").append(name).append('>');
		}
		return b.append("</Settings>").toString();
	}

	private String authentication(Member m, HttpExchange ex) {
		String url = "http://" + ex.getRequestHeaders().getFirst("Host");
		StringBuilder b = new StringBuilder("<Authentication><Get><Status>1</Status><Services>");
		for (String s : SERVICES)
			b.append("<Service>").append(Xml.tag("ServiceName", s)).append(Xml.tag("ServiceOption", 0))
					.append(Xml.tag("PushStatus", m.pushNotification ? 1 : 0)).append(Xml.tag("RestUrl", url)).append("</Service>");
		return b.append("</Services>").append(Xml.tag("Name", m.name)).append(Xml.tag("MemberID", m.id))
				.append(Xml.tag("Assign", m.assign)).append(Xml.tag("PushToken", m.pushToken))
				.append(Xml.tag("DriverToken", m.driverToken)).append(Xml.tag("LicenceToken", m.licenceToken))
				.append(Xml.tag("Create", date(m.created))).append(Xml.tag("Revision", date(m.revision)))
				.append("</Get></Authentication>").toString();
	}

	static String decodePassword(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			int i = CUSTOM.indexOf(c);
			if (i >= 0) b.append(STANDARD.charAt(i));
			else if (c == '=') b.append(c);
		}
		return new String(Base64.getDecoder().decode(b.toString()), StandardCharsets.UTF_8);
	}

	// ---- Sync

	private String sync(Member m, Element root) {
		Element col = (Element) root.getElementsByTagName("Collection").item(0);
		if (col == null) return "";
		String cls = className(Xml.text(col, "Class")), collectionId = Xml.text(col, "CollectionId");
		String folder = Store.folder(collectionId);
		StringBuilder done = new StringBuilder();
		for (Element c : Xml.children(Xml.child(col, "Commands"))) {
			String op = c.getNodeName();
			if (op.equals("Add")) {
				// a member put into a workgroup keeps its account id
				Member put = "Members".equals(cls) ? store.account(Xml.text(c, "ServerId")) : null;
				// the editor names a workgroup it posts to by its ClientId, the group's outbox conference id "7:6"
				String to = String.valueOf(Xml.text(c, "ClientId"));
				boolean group = "Email".equals(cls) && folder.equals("0") && to.matches("[1-9]\\d*:6");
				Record r = store.add(cls, group ? Store.folder(to) : folder, m, Xml.text(c, "ClientId"), clean(Xml.child(c, "ApplicationData")));
				if (put != null) r.copyOf = put.id;
				if ("Comment".equals(cls)) comment(r, collectionId);
				vote(r, m);
				done.append("<Add>").append(Xml.tag("ClientId", r.clientId)).append(Xml.tag("ServerId", put != null ? put.email : r.id))
						.append("<Status>1</Status></Add>");
				continue;
			}
			String id = Xml.text(c, "ServerId");
			Record r = store.record(id, cls);
			Member mm = r == null ? store.account(id) : null;
			long src = mm != null ? mm.id : Store.number(id);
			if (r == null && src > 0) r = copy(src, folder);
			// a member's own record, by its account id: anyone fetches it, the member changes it
			if (r != null || !(op.equals("Fetch") || op.equals("Change") && mm == m)) mm = null;
			done.append('<').append(op).append('>').append(Xml.tag("ServerId", id));
			if (r != null && op.equals("Fetch")) done.append(Xml.tag("ClientId", r.clientId));
			done.append(Xml.tag("Status", r == null && mm == null ? 8 : 1));
			if (mm != null && op.equals("Fetch")) done.append("<ApplicationData>").append(memberData(mm)).append("</ApplicationData>");
			if (mm != null && op.equals("Change")) {
				mm.contact = Xml.merge(mm.contact, clean(Xml.child(c, "ApplicationData")));
				mm.revision = new Date();
				mm.seq = ++store.seq;
			}
			if (r != null) {
				if (op.equals("Change")) {
					// a member's role in a workgroup is the Change's own Status (none: GENERAL)
					if ("Members".equals(r.cls)) r.role = number(Xml.text(c, "Status"), 0);
					r.data = Xml.merge(r.data, clean(Xml.child(c, "ApplicationData")));
					vote(r, m);
					store.touch(r);
				} else if (op.equals("Delete")) {
					r.deleted = true;
					store.touch(r);
				} else if (op.equals("Fetch")) {
					done.append("<ApplicationData>").append(data(r, m)).append("</ApplicationData>");
				}
			}
			done.append("</").append(op).append('>');
		}
		long key = store.seq;
		StringBuilder changes = new StringBuilder();
		// <GetChanges/> or 1 asks for changes; bulletin posts send <GetChanges>0</GetChanges>
		if (Xml.child(col, "GetChanges") != null && !"0".equals(Xml.text(col, "GetChanges").trim())) {
			long after = syncKey(Xml.text(col, "SyncKey"));
			int window = number(Xml.text(col, "WindowSize"), 25);
			String[] range = Xml.text(col, "NotifyGUID") == null ? null : Xml.text(col, "NotifyGUID").split(":");
			List<Record> list = new ArrayList<>();
			for (Record r : store.records)
				if (r.cls.equals(cls) && r.folder.equals(folder) && r.seq > after && (!r.deleted || after > 0) && within(r, range) && visible(r, m))
					list.add(r);
			list.sort(Comparator.comparingLong(r -> r.seq));
			if (list.size() > window) {
				list = list.subList(0, window);
				key = list.get(window - 1).seq;
				changes.append("<MoreAvailable/>");
			}
			for (Record r : list) {
				if (r.deleted) changes.append("<Delete>").append(Xml.tag("ServerId", r.id)).append("</Delete>");
				else changes.append("<Add>").append(Xml.tag("ServerId", r.id)).append(Xml.tag("ClientId", r.clientId))
						.append("<Status>1</Status><ApplicationData>").append(data(r, m)).append("</ApplicationData></Add>");
			}
		}
		return syncReply(collectionId, key, done.toString(), changes.toString());
	}

	private static String syncReply(String collectionId, long key, String responses, String commands) {
		return "<Sync><Collections><Collection>" + Xml.tag("SyncKey", key)
				+ Xml.tag("CollectionId", collectionId == null ? "0" : collectionId) + "<Status>1</Status>"
				+ (responses.isEmpty() ? "" : "<Responses>" + responses + "</Responses>")
				+ (commands.isEmpty() ? "" : "<Commands>" + commands + "</Commands>")
				+ "</Collection></Collections></Sync>";
	}

	/** Folder "0" is each member's own: its records show to their poster and to whom they are addressed. */
	private static boolean visible(Record r, Member m) {
		if (!r.folder.equals("0") || r.owner == m) return true;
		for (String to : new String[] { "To", "Cc", "Recipients" })
			if (contains(Xml.deepText(r.data, to), m.email)) return true;
		return false;
	}

	/** The bulletin list ("Mailbox") and a member's channel ("Channel") read the records posted as "Email". */
	private static String className(String name) {
		return "Mailbox".equals(name) || "Channel".equals(name) ? "Email" : name;
	}

	/** Calendar reads send NotifyGUID "from:to:now": only events overlapping from..to (a series until its Until). */
	private static boolean within(Record r, String[] range) {
		if (range == null || range.length != 3 || range[0].length() != 16) return true;
		Element recurrence = Xml.child(r.data, "Recurrence");
		String start = Xml.text(r.data, "StartTime");
		String end = recurrence != null ? Xml.text(recurrence, "Until") : Xml.text(r.data, "EndTime");
		return (start == null || start.compareTo(range[1]) <= 0) && (end == null || end.compareTo(range[0]) >= 0);
	}

	/**
	 * A comment's stored attachments are filed as the app names them,
	 * Comment/bulletin/yyyyMMdd/comment/name; a poll it carries (vpoll.*.xml,
	 * PollEditor's Sync Add) becomes the comment's Poll, under the comment's id.
	 */
	private void comment(Record r, String collectionId) {
		for (Element a : Xml.children(Xml.child(r.data, "Attachments"))) {
			Element ref = Xml.child(a, "FileReference");
			String name = Xml.text(a, "DisplayName"), day = String.valueOf(Xml.text(r.data, "CreationDate"));
			if (ref == null || name == null || day.length() < 8) continue;
			byte[] file = store.file(ref.getTextContent());
			ref.setTextContent("Comment/" + Store.folder(collectionId) + "/" + day.substring(0, 8) + "/" + r.id + "/" + name);
			Element poll = name.startsWith("vpoll.") ? Xml.parse(file) : null;
			if (poll != null && poll.getElementsByTagName("ApplicationData").getLength() > 0)
				store.add("Poll", r.folder, r.owner, r.clientId, (Element) poll.getElementsByTagName("ApplicationData").item(0)).id = r.id;
		}
	}

	/** A poll Change carrying Answer n is the member's vote for item n; a new vote replaces their old one. */
	private static void vote(Record r, Member m) {
		Element answer = r.data == null ? null : Xml.child(r.data, "Answer");
		if (!"Poll".equalsIgnoreCase(r.cls) || answer == null) return;
		r.data.removeChild(answer);
		Integer old = r.votes.put(m.id, number(answer.getTextContent(), 0));
		count(r, old, -1);
		count(r, r.votes.get(m.id), 1);
	}

	private static void count(Record r, Integer item, int by) {
		NodeList items = r.data.getElementsByTagName("Item");
		for (int i = 0; item != null && i < items.getLength(); i++) {
			Element count = Xml.child((Element) items.item(i), "Count");
			if (item.toString().equals(Xml.text((Element) items.item(i), "ItemId")) && count != null)
				count.setTextContent(String.valueOf(number(count.getTextContent(), 0) + by));
		}
	}

	/**
	 * Drops the fields the server computes, so stored data never carries stale copies. An
	 * attachment sent by DisplayName alone (a comment's upload) gets the FileReference of the
	 * stored file of that name.
	 */
	private Element clean(Element data) {
		for (Element e : Xml.children(data))
			if (e.getNodeName().matches("RecordSyncKey|TotalScore|ScorePaticiants|Score|Bookmark|Warning|Subscribe")) data.removeChild(e);
		for (Element a : Xml.children(Xml.child(data, "Attachments")))
			for (String key : store.files.keySet())
				if (Xml.child(a, "FileReference") == null && key.endsWith("/" + Xml.text(a, "DisplayName"))) put(a, "FileReference", key);
		return data;
	}

	/** Stored data followed by what the server keeps for it. */
	private String data(Record r, Member viewer) {
		StringBuilder b = new StringBuilder(Xml.inner(r.data));
		if ("Workgroup".equals(r.cls)) b.append(Xml.tag("MemberRole", role(r, viewer)));
		// a bulletin's last revision: its posting date until it is changed
		if (Xml.child(r.data, "DateReceived") != null && Xml.child(r.data, "DateRevision") == null)
			b.append(Xml.tag("DateRevision", Xml.text(r.data, "DateReceived")));
		b.append(Xml.tag("Answer", r.votes.get(viewer.id))).append(Xml.tag("RecordSyncKey", r.seq));
		if (!r.scores.isEmpty())
			b.append(Xml.tag("TotalScore", total(r))).append(Xml.tag("ScorePaticiants", r.scores.size()))
					.append(Xml.tag("Score", r.scores.get(viewer.id)));
		for (Map.Entry<Integer, Map<Long, Integer>> mark : r.marks.entrySet())
			b.append(Xml.tag(MARKS[mark.getKey()], mark.getValue().get(viewer.id)));
		return b.toString();
	}

	/** A member's own marks on a record, by Estimate Type. */
	private static final String[] MARKS = {null, "Bookmark", "Warning", "Subscribe"};

	private static int total(Record r) {
		int t = 0;
		for (int s : r.scores.values()) t += s;
		return t;
	}

	// ---- Search

	private static final class Hit {
		long id, seq;
		String folder;
		String owner;
		Element data;
		Record record;
	}

	private String search(Member m, Element root) throws Exception {
		Element st = (Element) root.getElementsByTagName("Store").item(0);
		if (st == null) return "";
		String name = className(Xml.text(st, "Name"));
		Element query = Xml.child(st, "Query");
		boolean gal = "Address Book".equals(name) || "GAL".equals(name);
		List<Hit> hits = new ArrayList<>();
		if (gal) {
			// the whole directory, or with a workgroup's CollectionId its members
			String group = Store.folder(Xml.text(query, "CollectionId"));
			Document doc = Xml.newDocument();
			Record w = store.record(group);
			for (Member mm : store.members.values())
				if (group.equals("0") || inGroup(mm, group)) {
					Hit h = member(doc, mm);
					// a workgroup's member carries the role there as its Privilege
					if (w != null && "Workgroup".equals(w.cls)) put(h.data, "Privilege", String.valueOf(role(w, mm)));
					hits.add(h);
				}
		} else {
			for (Record r : store.records) {
				if (r.deleted || !r.cls.equals(name) || !visible(r, m)) continue;
				Hit h = new Hit();
				h.id = r.id;
				h.seq = r.seq;
				h.folder = r.folder;
				h.owner = r.owner == null ? null : r.owner.email;
				h.data = r.data;
				h.record = r;
				hits.add(h);
			}
		}
		// a member's address as CollectionId asks for what that member posted
		Member poster = store.member(Xml.text(query, "CollectionId"));
		hits.removeIf(h -> !matches(h, query, poster, m));
		Comparator<Hit> order = Comparator.comparingLong(h -> h.id);
		if (query != null && (Xml.child(query, "LessThan") != null || Xml.child(query, "Newest") != null)) order = order.reversed();
		if (query != null && Xml.child(query, "TopList") != null)
			order = Comparator.comparingInt((Hit h) -> h.record == null ? 0 : total(h.record)).reversed();
		hits.sort(order);
		int total = hits.size(), from = 0, to = total - 1;
		String range = Xml.deepText(Xml.child(st, "Options"), "Range");
		if (range != null && range.matches("\\d+-\\d+")) {
			from = Integer.parseInt(range.substring(0, range.indexOf('-')));
			to = Math.min(to, Integer.parseInt(range.substring(range.indexOf('-') + 1)));
		}
		StringBuilder b = new StringBuilder("<Search><Status>1</Status><Response><Store><Status>1</Status>");
		if (from <= to) b.append(Xml.tag("Range", from + "-" + to));
		b.append(Xml.tag("Total", total));
		for (int i = from; i <= to; i++) {
			Hit h = hits.get(i);
			String key = h.record == null ? h.owner : String.valueOf(h.id); // a member by its account id
			b.append("<Result>").append(Xml.tag("LongId", key)).append(Xml.tag("ServerId", key)).append("<Status>1</Status>");
			if (gal) b.append("<Properties>").append(Xml.inner(h.data)).append("</Properties>");
			else if (name.equals("Workgroup"))
				b.append("<Folder>").append(Xml.tag("ServerId", h.id)).append(Xml.tag("ParentId", h.folder))
						.append(Xml.tag("Type", WORKGROUP_FOLDER_TYPE)).append(data(h.record, m)).append("</Folder>");
			else b.append("<ApplicationData>").append(data(h.record, m)).append("</ApplicationData>");
			b.append("</Result>");
		}
		return b.append("</Store></Response></Search>").toString();
	}

	/** A member's own record as it registered, with its name and address where the record has none. */
	private static String memberData(Member mm) {
		String fileAs = Xml.deepText(mm.contact, "FileAs"), email = Xml.deepText(mm.contact, "Email1Address");
		return Xml.inner(mm.contact) + (fileAs == null || fileAs.isEmpty() ? Xml.tag("FileAs", mm.name) : "")
				+ (email == null || email.isEmpty() ? Xml.tag("Email1Address", mm.email) : "");
	}

	/** A member as the address book shows it. */
	private static Hit member(Document doc, Member mm) {
		Element p = doc.createElement("Properties");
		Element c = mm.contact;
		String fileAs = Xml.deepText(c, "FileAs");
		put(p, "FileAs", fileAs == null || fileAs.isEmpty() ? mm.name : fileAs);
		put(p, "FirstName", Xml.deepText(c, "FirstName"));
		put(p, "LastName", Xml.deepText(c, "LastName"));
		put(p, "Office", Xml.deepText(c, "CompanyName"));
		put(p, "Department", Xml.deepText(c, "Department"));
		put(p, "Title", Xml.deepText(c, "Title"));
		put(p, "EmailAddress", mm.email);
		put(p, "MobilePhone", Xml.deepText(c, "MobilePhoneNumber"));
		put(p, "Status", String.valueOf(mm.assign));
		put(p, "RecordSyncKey", String.valueOf(mm.seq));
		Hit h = new Hit();
		h.id = mm.id;
		h.seq = mm.seq;
		h.owner = mm.email;
		h.data = p;
		return h;
	}

	private static void put(Element parent, String name, String text) {
		if (text == null) return;
		Element e = parent.getOwnerDocument().createElement(name);
		e.setTextContent(text);
		parent.appendChild(e);
	}

	private boolean matches(Hit h, Element query, Member poster, Member m) {
		for (Element f : Xml.children(query)) {
			String name = f.getNodeName(), value = f.getTextContent();
			switch (name) {
			case "LessThan":
			case "GreaterThan":
				for (Element g : Xml.children(f)) {
					String bound = Xml.text(g, "Value");
					boolean less = name.equals("LessThan");
					if (g.getNodeName().equals("ServerId") || g.getNodeName().equals("SequenceId")) {
						Member after = store.member(bound); // members page by their account id
						long v = after != null ? after.id : Store.number(bound), mine = g.getNodeName().equals("ServerId") ? h.id : h.seq;
						if (v >= 0 && (less ? mine >= v : mine <= v)) return false;
					} else if (!field(h, g.getNodeName(), g.getTextContent())) return false;
				}
				break;
			case "CollectionId":
				// a workgroup search names a list, not a folder: 2 the organisation's hierarchy, else the member's own workgroups
				if (h.record != null && "Workgroup".equals(h.record.cls)) {
					if (!Store.folder(value).equals("2") && !inGroup(m, String.valueOf(h.id))) return false;
				} else if (poster != null ? !poster.email.equals(h.owner) : h.folder != null && !h.folder.equals(Store.folder(value)))
					return false;
				break;
			case "OrganizeID":
				if (number(Xml.deepText(h.data, "OrganizeID"), 0) != number(value, 0)) return false;
				break;
			case "ParentID":
				if (!value.equals(Xml.deepText(h.data, "ParentID"))) return false;
				break;
			case "Nickname":
				String nick = String.valueOf(Xml.text(f, "Value"));
				if (!nick.equalsIgnoreCase(h.owner) && !nick.equalsIgnoreCase(Xml.deepText(h.data, "Nick"))) return false;
				break;
			case "Newest":
			case "TopList":
				break;
			default:
				if (!field(h, name, value)) return false;
			}
		}
		return true;
	}

	/** Free text anywhere, a name field, or the element of that name holding the value. */
	private static boolean field(Hit h, String name, String value) {
		if (value == null || value.isEmpty()) return true;
		if (h.data == null) return false;
		if (name.equals("FreeText") || name.equals("SearchString")) return contains(h.data.getTextContent(), value);
		if (name.equals("DisplayName")) {
			for (String n : new String[] { "FileAs", "DisplayName", "GroupName", "Name", "FirstName", "LastName", "Subject" })
				if (contains(Xml.deepText(h.data, n), value)) return true;
			return false;
		}
		NodeList list = h.data.getElementsByTagName(name);
		for (int i = 0; i < list.getLength(); i++) {
			String text = list.item(i).getTextContent();
			if (value.matches("-?\\d+") ? value.equals(text) : contains(text, value)) return true;
		}
		return false;
	}

	private static boolean contains(String text, String value) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
	}

	// ---- folders, ping, copy and move

	private String folders(Member m, Element root, boolean all) {
		long after = syncKey(root == null ? null : Xml.text(root, "SyncKey"));
		StringBuilder b = new StringBuilder();
		for (Record w : store.records) {
			if (!"Workgroup".equals(w.cls) || w.seq <= after || (w.deleted && after == 0) || !(all || inGroup(m, String.valueOf(w.id))))
				continue;
			if (w.deleted) b.append("<Delete>").append(Xml.tag("ServerId", w.id)).append("</Delete>");
			else b.append("<Add>").append(Xml.tag("ServerId", w.id)).append(Xml.tag("ParentId", w.folder))
					.append(Xml.tag("DisplayName", Xml.deepText(w.data, "GroupName"))).append(Xml.tag("Type", WORKGROUP_FOLDER_TYPE))
					.append(data(w, m)).append("</Add>");
		}
		return "<FolderSync><Status>1</Status>" + Xml.tag("SyncKey", store.seq) + "<Changes>" + b + "</Changes></FolderSync>";
	}

	/** A workgroup's members: its founder, and whoever was copied into it or is named there by e-mail. */
	private boolean inGroup(Member m, String group) {
		for (Record r : store.records)
			if (!r.deleted && (r.folder.equals(group) && (r.copyOf == m.id || m.email.equalsIgnoreCase(Xml.deepText(r.data, "Email1Address")))
					|| r.owner == m && "Workgroup".equals(r.cls) && String.valueOf(r.id).equals(group)))
				return true;
		return false;
	}

	/** The member's PrivilegeLevel in a workgroup: ADMIN (1) for its founder, else as set on its membership. */
	private int role(Record w, Member m) {
		if (w.owner == m) return 1;
		for (Record r : store.records)
			if (!r.deleted && r.folder.equals(String.valueOf(w.id)) && "Members".equals(r.cls)
					&& (r.copyOf == m.id || m.email.equalsIgnoreCase(Xml.deepText(r.data, "Email1Address"))))
				return r.role;
		return 0;
	}

	/** Names the folders with changes since the member's last Ping (of those asked, if any). */
	private String ping(Member m, Element root) {
		Map<String, String> asked = new HashMap<>();
		if (root != null)
			for (Element f : Xml.children(Xml.child(root, "Folders"))) {
				String id = Xml.text(f, "Id");
				if (id != null) asked.put(Store.folder(id), id);
			}
		Set<String> changed = new LinkedHashSet<>();
		for (Record r : store.records)
			if (r.seq > m.lastPing && (asked.isEmpty() || asked.containsKey(r.folder)))
				changed.add(asked.isEmpty() ? r.folder : asked.get(r.folder));
		m.lastPing = store.seq;
		StringBuilder b = new StringBuilder("<Ping><Status>1</Status><Folders>");
		for (String f : changed) b.append(Xml.tag("Folder", f));
		return b.append("</Folders></Ping>").toString();
	}

	private String move(Member m, Element root, boolean copy) {
		StringBuilder b = new StringBuilder("<MoveItems><Status>1</Status>");
		for (Element mv : Xml.children(root)) {
			String src = Xml.text(mv, "SrcMsgId"), dstId = Xml.text(mv, "DstFldId");
			String dst = Store.folder(dstId);
			Record r = store.record(src);
			Member mm = r == null ? store.account(src) : null;
			long srcId = mm != null ? mm.id : Store.number(src), made = 0;
			int status = 1;
			if (dstId == null || dstId.isEmpty()) status = 3;
			else if (dst.equals(Store.folder(Xml.text(mv, "SrcFldId")))) status = 4;
			else if (r == null && (mm == null || !copy)) status = 2;
			else if (copy && copy(srcId, dst) != null) status = 6;
			else if (copy) {
				Element data = (Element) (r != null ? r.data : mm.contact).cloneNode(true);
				Record c = store.add(r != null ? r.cls : "Members", dst, m, null, data);
				c.copyOf = srcId;
				made = c.id;
			} else {
				r.folder = dst;
				store.touch(r);
				made = r.id;
			}
			b.append("<Response>").append(Xml.tag("SrcMsgId", src)).append(Xml.tag("Status", status))
					.append(made > 0 ? Xml.tag("DstMsgId", made) : "").append("</Response>");
		}
		return b.append("</MoveItems>").toString();
	}

	/** The record copied from src into folder, e.g. a member put into a workgroup; null when none. */
	private Record copy(long src, String folder) {
		for (Record r : store.records)
			if (!r.deleted && r.copyOf == src && r.folder.equals(folder)) return r;
		return null;
	}

	// ---- RestStorage

	private void storage(HttpExchange ex, String op, Map<String, String> q, byte[] body) throws IOException {
		Member m;
		synchronized (store) {
			m = q.containsKey("Basic") ? login(q.get("Basic"))
					: q.containsKey("Driver") ? store.memberByToken(q.get("Driver"), q.getOrDefault("Licence", ""))
					: authenticate(ex.getRequestHeaders());
		}
		if (m == null) {
			send(ex, 401, new byte[0], null);
			return;
		}
		if (op.equals("VirtualUpload")) {
			String[] part = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
			String name = q.containsKey("filename") ? decode(q.get("filename")) : part[0];
			String key = Store.fileKey(decode(q.getOrDefault("path", "")) + "/" + name.substring(name.replace('\\', '/').lastIndexOf('/') + 1));
			synchronized (store) {
				store.files.put(key, part[1].getBytes(StandardCharsets.ISO_8859_1));
			}
			send(ex, 200, key.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
			return;
		}
		byte[] data = null;
		try {
			String key = new String(Base64.getMimeDecoder().decode(decode(q.getOrDefault("filename", ""))), StandardCharsets.UTF_8);
			synchronized (store) {
				data = key.isEmpty() ? null : store.file(key);
			}
		} catch (IllegalArgumentException e) {
			// not a Base64 name: nothing stored under it
		}
		if (data == null) send(ex, 404, new byte[0], null);
		else send(ex, 200, data, "application/octet-stream");
	}

	/** {file name, bytes as ISO-8859-1} of the first part of a multipart body, or the raw body. */
	private static String[] multipart(String type, byte[] body) {
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) return new String[] { "upload", raw };
		String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
		int start = raw.indexOf(boundary);
		int head = raw.indexOf("\r\n\r\n", start);
		int end = raw.indexOf("\r\n" + boundary, head + 4);
		if (start < 0 || head < 0 || end < 0) return new String[] { "upload", raw };
		String headers = raw.substring(start, head);
		int f = headers.indexOf("filename=\"");
		String name = f < 0 ? "upload" : headers.substring(f + 10, headers.indexOf('"', f + 10));
		return new String[] { new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), raw.substring(head + 4, end) };
	}

	// ---- plumbing

	/** Query values as sent: Base64 names and credentials are not URL-encoded, so '+' stays. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int p = pair.indexOf('=');
				if (p > 0) q.put(pair.substring(0, p), pair.substring(p + 1));
			}
		return q;
	}

	private static String decode(String s) {
		try {
			return s.contains("%") ? URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") : s;
		} catch (Exception e) {
			return s;
		}
	}

	private static List<Element> commands(Element root, String name) {
		List<Element> list = new ArrayList<>();
		NodeList nl = root.getElementsByTagName(name);
		for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
		return list;
	}

	/** Plain "17" or "{key}17": the sequence number the client last saw. */
	private static long syncKey(String key) {
		if (key == null) return 0;
		return Math.max(0, Store.number(key.substring(key.indexOf('}') + 1)));
	}

	private static int number(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static String date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
