/*
 * Implements a client for an XML sync protocol over HTTP POST, running each request on its own
 * thread and reporting results to an Android Handler. The public Insert, Update, Delete and Fetch
 * methods first register pending records in restRequests. They wrap the XML commands in a
 * Collection envelope with RestStream or SyncStream, then pass the URL and body to RequestRecord,
 * FetchRecord or PostRequest. Those methods set m_nRequestType and start the thread. run sends the
 * POST, and ResponseReader parses the reply and picks the handler by m_nRequestType. The sync key
 * and collection id read from each reply are written into the next request. Handler messages use
 * what codes 1 (start), 2 (one record), 0 (end) and -1 (error), with the SyncAction ordinal in
 * arg1.
 */
package app.util;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.auth.ServiceSettings;
import app.service.contact.FolderType;

/**
 * Because the client is itself a Thread, each instance can carry only one started request; the
 * request methods and run share the instance fields without locking.
 */
public class RestSyncClient extends Thread {

	/**
	 * Default path segment after the base URL, used whenever the login has no provider set.
	 */
	public static String RestCommandString = "RestSyncWare";

	/**
	 * Formats the sequence id in decimal and the task id in hex, separated by a colon: seqId 42
	 * with taskId 31 gives "42:1f", which GetFolderKey splits back into serverId "42" and type 31.
	 */
	public static String GetConferenceId(int taskId, long seqId) {
		// convert SeqId.taskId to ServerId.cmd 
		return String.format("%d:%x", seqId, taskId);
	}

	public static FolderKey GetFolderKey(String id) {
		// convert ServerId.cmd to SeqId.taskId
		FolderKey key = new FolderKey();
		String[] argv = id.split(":");
		// split drops trailing empty strings, so "42:" yields one part and falls to the else
		// branch. A suffix that is not one to seven hex digits, such as "42:zz", gives
		// FolderType.NONE's ordinal. Seven digits keep the hex value within int range for
		// parseInt.
		if (argv.length == 2) {
			// convert SeqId.taskId
			key.serverId = argv[0];
			// The part after the colon is the type in hex, as GetFolderId and GetConferenceId write
			// it. An id with no colon or with more than one colon (and an empty id) keeps the whole
			// string as serverId with type UNKNOWN_FOLDER.
			key.type = (!argv[1].matches("[0-9a-fA-F]{1,7}")) ? FolderType.NONE.ordinal() : Integer.parseInt(argv[1], 16);
		} else {
			// it is not folderType string (serverId)
			key.serverId = id;
			key.type = FolderType.UNKNOWN_FOLDER.ordinal();
		}
		return key;
	}

	/**
	 * Random UUID in upper case, used as the client id (parentId) that lets a create be matched to
	 * its Add entry in the response.
	 */
	public static String GetNewUID() {

		return UUID.randomUUID().toString().toUpperCase();
	}

	/**
	 * Only the ordinals are used; SUCCESS's ordinal 1 is compared with numeric Status values from
	 * the server.
	 */
	enum SyncStatus {
		NONE,
		SUCCESS
	}

	// members
	protected String m_szFilename;
	/**
	 * Raw text of the last response given to ResponseReader, after any m_bMailConvert replacement.
	 */
	protected String m_szStream;
	/**
	 * Records waiting for a server answer. ResponseRecordStatus removes entries once Response has
	 * answered them. When no handler is set, ResponseRecord appends fetched records here instead.
	 */
	protected java.util.ArrayList<SyncRecord> restRequests = new ArrayList<>();

	/**
	 * Receiver for all progress and result messages; when null, every Transaction and Exception
	 * method sends nothing.
	 */
	protected Handler restHander;
	protected String m_szClass;
	protected String m_szCollectionId = "0";
	/**
	 * Text sync key written into each outgoing envelope; SyncKeyElement replaces it from each
	 * response.
	 */
	protected String m_szSyncKey = "0";
	/**
	 * Counter kept next to the text key: set from the numeric tail of a "{key}n" value, then
	 * incremented on every non-empty key.
	 */
	protected int m_nSyncKey = 0;
	/**
	 * Last collection Status read from a response; ResponseRecordStatus sets it to 1 when the
	 * Status element is absent.
	 */
	protected int m_nStatus = 0;
	protected String m_szMessage = "";

	// connection interface
	protected ServiceSettings m_restLogin = new ServiceSettings();
	/**
	 * Action reported in the start and end messages; RequestRelease resets it to SYNC_NONE.
	 */
	protected SyncAction m_nActionSync = SyncAction.SYNC_EXISTS;
	/**
	 * Chooses how ResponseReader handles the parsed reply: RESPONSE_RECORDS, RESPONSE_STATUS or
	 * FETCH_RECORDS.
	 */
	protected RequestType m_nRequestType = RequestType.NONE;

	// Response/Request information
	protected String m_szRequestString;
	protected int m_nResponseCode = 0;
	/**
	 * Sent as WindowSize by SyncStream to cap how many changes one response may carry.
	 */
	protected int m_nWindowSize = 25;
	// Response xml document element
	protected Element xmlResponse;
	/**
	 * Current POST, built on the caller's thread and executed by run; a new request aborts the
	 * previous one first.
	 */
	protected HttpPost m_WebRequest;

	protected int m_nIndex = 0;
	/**
	 * When true, ResponseReader replaces &lt; and &gt; before parsing so those entities stay as
	 * literal text.
	 */
	protected boolean m_bMailConvert = false;
	protected boolean m_bUtcDate = true;

	/**
	 * Milliseconds; run applies this as the connect timeout and timeoutSocket as the read timeout.
	 */
	protected int timeoutConnection = 12000;
	protected int timeoutSocket = 12000;

	/**
	 * Only the starting capacity of the StringBuilders; they grow beyond it as needed.
	 */
	protected final int STRING_BUFFERSIZE = 4086;


	// RestSyncClient constructor
	public RestSyncClient() {

		this(null);
		return;
	}

	/**
	 * A null handler makes the client silent, and ResponseRecord then collects fetched records in
	 * restRequests.
	 */
	public RestSyncClient(Handler handler) {

		restHander = handler;
	}

	/**
	 * Registers http on port 80 and https on port 443 through TlsSocketFactory, built over an
	 * empty key store with browser-compatible host name checks. Any exception while building falls
	 * back to a plain DefaultHttpClient.
	 */
	private HttpClient getHttpClient() {

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new TlsSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * Sends what -1 with the status in arg1 and the text in obj; every catch block in this class
	 * passes status 0.
	 */
	protected void ExceptionMessage(int status, String message) {

		if (restHander != null) {
			Message hMessage = Message.obtain();
			// -1: request failed
			hMessage.what = -1;
			hMessage.arg1 = status;
			hMessage.obj = message;
			restHander.sendMessage(hMessage);
		}
	}

	public String GetClass() {

		return m_szClass;
	}

	public String GetCollectionId() {

		return m_szCollectionId;
	}

	/**
	 * Query values are appended as given, and empty optional fields are left out. With provider
	 * unset, host "u1", accountName "d1" and command "Sync", the result is
	 * "<url>/RestSyncWare?user=u1&DeviceId=d1&Cmd=Sync". An empty host still writes "user=".
	 */
	public String GetConnectUrl(String szCmd) {

		// set connection url
		return String.format("%s/%s?%s%s%s%s%s%s", 
				m_restLogin.url, 
				StringUtils.isEmpty(m_restLogin.provider) ? RestCommandString : m_restLogin.provider,
				StringUtils.isEmpty(m_restLogin.host) ? "user=" : String.format("user=%s", m_restLogin.host),
				StringUtils.isEmpty(m_restLogin.accountName) ? "" : String.format("&DeviceId=%s", m_restLogin.accountName),
				StringUtils.isEmpty(m_restLogin.realm) ? "" : String.format("&DeviceType=%s", m_restLogin.realm),
				StringUtils.isEmpty(m_restLogin.pushToken) ? "" : String.format("&ServiceType=%s", m_restLogin.pushToken),
				StringUtils.isEmpty(m_restLogin.serviceKey) ? "" : String.format("&ServiceName=%s", m_restLogin.serviceKey),
				(!StringUtils.isEmpty(szCmd)) ? String.format("&Cmd=%s", szCmd) : "");
	}

	/**
	 * Formats with the default locale, in UTC when m_bUtcDate is set and otherwise in the device
	 * zone; a null time returns null.
	 */
	protected String GetDateTimeString(Date time, String format) {
		if (time != null) {
			SimpleDateFormat formatter = 
					new SimpleDateFormat(format, Locale.getDefault());
			if (m_bUtcDate) {
				// if time string is in UTC, set it as UTC time
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			return formatter.format(time);
		}
		return null;
	}

	/**
	 * Parses in the device zone, then passes the result through DateUtil.toLocalTime when
	 * m_bUtcDate is set. A ParseException is logged and null is returned.
	 */
	protected Date GetDateTimeParser(String time, String format) {
		Date result = null;
		try {
			SimpleDateFormat formatter = 
					new SimpleDateFormat(format);
			result = formatter.parse(time);
			if (m_bUtcDate) {
				// if time string is in UTC, set it as UTC time
				result = DateUtil.toLocalTime(result);
			}
		} catch (ParseException e) {
			Log.e("GetDateTimeParser:", e.getMessage());
		}
		return result;
	}

	public String GetDefaultUrl() {

		return m_restLogin.url;
	}

	/**
	 * A null serverId becomes "0". Otherwise any ":type" suffix is stripped before the new type is
	 * added: GetDestinationId(3, "42:1f") gives "42:3", and "abc" gives "abc:3".
	 */
	public String GetDestinationId(int taskType, String serverId) {

		if (serverId != null) {
			// retrieve folder unique key (ServerId.cmd)
			FolderKey folderKey = GetFolderKey(serverId);
			if (folderKey == null) {
				return serverId;
			}
			// retrieve server unique key (ServerId.cmd)
			serverId = folderKey.serverId;
		} else {
			serverId = "0";
		}
		return GetFolderId(taskType, serverId);
	}

	public String GetDeviceId() {

		return m_restLogin.accountName;
	}

	public String GetDeviceType() {

		return m_restLogin.realm;
	}

	public String GetDriverToken() {

		return m_restLogin.driverToken;
	}

	/**
	 * getElementsByTagName searches all descendants in document order, so the first matching tag
	 * at any depth is returned. The result is null when there is none.
	 */
	protected Element GetElement(Element pNode, String szTag) {

		Element pElement = null;
		NodeList NL = pNode.getElementsByTagName(szTag);
		if (NL.getLength() > 0) {
			pElement = (Element)NL.item(0);
		}
		return pElement;
	}

	/**
	 * The value is XML-escaped through StringUtils.escapeXml, but the tag name is inserted as
	 * given.
	 */
	protected String GetElementString(String szTag, String szValue) {

		String szContent = String.format("<%s>", szTag);
		szContent += StringUtils.escapeXml(szValue);
		szContent += String.format("</%s>", szTag);
		return szContent;
	}

	/**
	 * Reads only the first child node; for a text child this is its text. For an empty element it
	 * returns null, and for an element child DOM also gives null.
	 */
	protected String GetElementValue(Element pElement) {

		String szValue = null;
		Node pItem = pElement.getFirstChild();
		if (pItem != null) {
			szValue = pItem.getNodeValue();
		}
		return szValue;
	}

	protected String GetElementValue(Element pNode, String szTag) {

		String szValue = null;
		Element pElement = GetElement(pNode, szTag);
		if (pElement != null) {
			szValue = GetElementValue(pElement);
		}
		return szValue;
	}

	/**
	 * The default is returned only when the element has no text. Text that is not a decimal
	 * integer makes parseInt throw NumberFormatException to the caller. The same rule applies to
	 * the float, double and long variants below.
	 */
	protected int GetElementInteger(Element pElement, int def) {

		// convert to integer
		Node pItem = pElement.getFirstChild();
		
		if (pItem != null) {
			String nodeValue = pItem.getNodeValue();
			if (nodeValue != null) {
				def = Integer.parseInt(nodeValue);
			}
		}
		return def;
	}

	protected float GetElementFloat(Element pElement, float def) {

		// convert to float
		Node pItem = pElement.getFirstChild();
		if (pItem != null) {
			String nodeValue = pItem.getNodeValue();
			if (nodeValue != null) {
				def = Float.parseFloat(nodeValue);
			}
		}
		return def;
	}
	
	protected double GetElementDouble(Element pElement, double def) {
		
		// convert to double
		Node pItem = pElement.getFirstChild();
		if (pItem != null) {
			String nodeValue = pItem.getNodeValue();
			if (nodeValue != null) {
				def = Double.parseDouble(nodeValue);
			}
		}
		return def;
	}

	/**
	 * The int default is widened to long, so a long default cannot be passed.
	 */
	protected long GetElementLong(Element pElement, int def) {

		// convert to long
		long result = def;
		Node pItem = pElement.getFirstChild();
		if (pItem != null) {
			String nodeValue = pItem.getNodeValue();
			if (nodeValue != null) {
				result = Long.parseLong(nodeValue);
			}
		}
		return result;
	}

	/**
	 * taskType is written in hex: key "42" with taskType 255 gives "42:ff".
	 */
	public String GetFolderId(int taskType, String folderKey) {

		return String.format("%s:%x", folderKey, taskType);
	}

	public String GetLicenceToken() {

		return m_restLogin.licenceToken;
	}

	protected boolean GetNodeCompare(Element pNode, String szName, boolean bIgnoreCase) {

		String szNode = pNode.getNodeName();
		if (szNode == null) {
			return false;
		}
		return (bIgnoreCase ? szNode.equalsIgnoreCase(szName) : szNode.equals(szName));

	}

	public SyncRecord GetRecord(String notifyId) {

		return null;
	}

	/**
	 * The returned record carries only the key fields from GetSyncKey; record content stays empty
	 * here.
	 */
	protected SyncRecord GetRecord(Element pSync) {

		SyncRecord pRecord = new SyncRecord();

		// get sync-key[]
		pRecord.m_key = GetSyncKey(pSync);

		// ApplicationData is looked up but not read here
		pSync.getElementsByTagName("ApplicationData");

		return pRecord;
	}

	public ArrayList<SyncRecord> GetRequestArray() {

		return restRequests;
	}

	public int GetRequestSize() {

		return m_nWindowSize;
	}

	public int GetResponseCode() {

		return m_nResponseCode;
	}

	public String GetRestCommand() {

		return m_restLogin.provider;
	}

	public String GetServiceName() {

		return m_restLogin.serviceKey;
	}

	public String GetServiceType() {

		return m_restLogin.pushToken;
	}

	public int GetStatus() {

		return m_nStatus;
	}

	public String GetStatusMessage(int nStatusNo) {

		return "";
	}

	public String GetStream() {

		return m_szStream;
	}

	/**
	 * Maps ServerId to serverId, ClientId to parentId and Status to status. A Status element with
	 * no text gives parseInt a null and throws NumberFormatException.
	 */
	protected FolderKey GetSyncKey(Element pSync) {
		
		FolderKey SK = new FolderKey();
		
		
		Element pElement = GetElement(pSync, "ServerId");
		if (pElement != null) {
			SK.serverId = GetElementValue(pElement);
		}
		pElement = GetElement(pSync, "ClientId");
		if (pElement != null) {
			SK.parentId = GetElementValue(pElement);
		}
		pElement = GetElement(pSync, "Status");
		if (pElement != null) {
			SK.status = Integer.parseInt(GetElementValue(pElement));
		}
		return SK;
	}

	public String GetSyncKey() {
		
		return m_szSyncKey;
	}

	public String GetUser() {

		return m_restLogin.host;
	}

	/**
	 * Key and content are appended without escaping, so szContent must already be well-formed
	 * markup. With empty content the ApplicationData block is left out.
	 */
	public String GetXmlDefineFetch(String szType, String szKey, String szContent) {

		StringBuilder sb = new StringBuilder(1024);
		sb.append("<Fetch>");

		sb.append("<ServerId>");
		sb.append(szKey);
		sb.append("</ServerId>");

		if (!StringUtils.isEmpty(szContent)) {
			sb.append("<ApplicationData>");
			sb.append(String.format("<%s>", szType));
			sb.append(szContent);
			sb.append(String.format("</%s>", szType));
			sb.append("</ApplicationData>");
		}
		sb.append("</Fetch>");

		return sb.toString();
	}

	public String GetXmlDelete(SyncRecord pRecord) {
		// set delete 
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<Delete>");

		sb.append("<ServerId>");
		sb.append(pRecord.m_key.serverId);
		sb.append("</ServerId>");

		sb.append("</Delete>");

		return sb.toString();
	}

	public String GetXmlFetch(String szKey) {
		// set fetch 
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<Fetch>");

		sb.append("<ServerId>");
		sb.append(szKey);
		sb.append("</ServerId>");

		sb.append("</Fetch>");

		return sb.toString();
	}

	/**
	 * ClientId is written from parentId, so creates need that id set beforehand for Response to
	 * match the reply. Status is written only when positive. FetchWrite supplies the record body
	 * and returns an empty string in this class.
	 */
	public String GetXmlInsert(SyncRecord pRecord) {
		// set insert 
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<Add>");

		if (!StringUtils.isEmpty(pRecord.m_key.serverId)) {
			sb.append("<ServerId>");
			sb.append(pRecord.m_key.serverId);
			sb.append("</ServerId>");
		}
		if (!StringUtils.isEmpty(pRecord.m_key.parentId)) {
			sb.append("<ClientId>");
			sb.append(pRecord.m_key.parentId);
			sb.append("</ClientId>");
		}
		if (pRecord.m_key.status > 0) {
			sb.append("<Status>");
			sb.append(pRecord.m_key.status);
			sb.append("</Status>");
		}
		sb.append("<ApplicationData>");
		sb.append(FetchWrite(pRecord));
		sb.append("</ApplicationData>");
		sb.append("</Add>");
		return sb.toString();
	}

	/**
	 * Fills a missing client id and wraps the Add in the envelope, but neither registers the
	 * record in restRequests nor sends it.
	 */
	public String GetXmlRecord(SyncRecord pRecord) {
		// set-up insert
		StringBuilder sb = new StringBuilder(STRING_BUFFERSIZE);

		// generate unique id
		if (StringUtils.isEmpty(pRecord.m_key.parentId)) {
			pRecord.m_key.parentId = GetNewUID();
		}
		sb.append(GetXmlInsert(pRecord));
		return RestStream(sb.toString());
	}

	/**
	 * Same fields as GetXmlInsert under a caller-chosen tag, and without the Collection envelope.
	 */
	public String GetXmlRecord(SyncRecord pRecord, String szType) {
		// set new create
		StringBuilder sb = new StringBuilder(1024);
		sb.append(String.format("<%s>", szType));

		if (!StringUtils.isEmpty(pRecord.m_key.serverId)) {
			sb.append("<ServerId>");
			sb.append(pRecord.m_key.serverId);
			sb.append("</ServerId>");
		}
		if (!StringUtils.isEmpty(pRecord.m_key.parentId)) {
			sb.append("<ClientId>");
			sb.append(pRecord.m_key.parentId);
			sb.append("</ClientId>");
		}
		if (pRecord.m_key.status > 0) {
			sb.append("<Status>");
			sb.append(pRecord.m_key.status);
			sb.append("</Status>");
		}


		sb.append("<ApplicationData>");
		sb.append(FetchWrite(pRecord));
		sb.append("</ApplicationData>");

		sb.append(String.format("</%s>", szType));
		return sb.toString();
	}

	/**
	 * Registers each record as a pending create but returns the envelope instead of sending it;
	 * the caller must post it for the entries in restRequests to be answered.
	 */
	public String GetXmlRecords(java.util.ArrayList<SyncRecord> records) {
		// set insert 
		StringBuilder sb = new StringBuilder(STRING_BUFFERSIZE);

		for(int i=0;i<records.size();i++) {
			// set insert command for each record
			SyncRecord pRecord = records.get(i);
			// generate client_uid for creation request
			if (StringUtils.isEmpty(pRecord.m_key.parentId)) {
				pRecord.m_key.parentId = GetNewUID();
			}
			pRecord.nSyncType = SyncAction.SYNC_CREATE;
			restRequests.add(pRecord);
			// serialize record
			sb.append(GetXmlInsert(pRecord));
		}
		return RestStream(sb.toString());
	}

	public String GetXmlUpdate(SyncRecord pRecord) {
		// set update 
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<Change>");

		if (!StringUtils.isEmpty(pRecord.m_key.serverId)) {
			sb.append("<ServerId>");
			sb.append(pRecord.m_key.serverId);
			sb.append("</ServerId>");
		}
		if (!StringUtils.isEmpty(pRecord.m_key.parentId)) {
			sb.append("<ClientId>");
			sb.append(pRecord.m_key.parentId);
			sb.append("</ClientId>");
		}
		if (pRecord.m_key.status > 0) {
			sb.append("<Status>");
			sb.append(pRecord.m_key.status);
			sb.append("</Status>");
		}
		sb.append("<ApplicationData>");
		sb.append(FetchWrite(pRecord));
		sb.append("</ApplicationData>");
		sb.append("</Change>");
		return sb.toString();
	}

	/**
	 * The record is added to restRequests before the thread starts, so it is already pending when
	 * run hands the reply to ResponseRecordStatus.
	 */
	public boolean InsertRecord(SyncRecord pRecord) {
		if (StringUtils.isEmpty(pRecord.m_key.parentId)) {
			pRecord.m_key.parentId = GetNewUID();
		}
		pRecord.nSyncType = SyncAction.SYNC_CREATE;
		restRequests.add(pRecord);
		// convert xml
		String szRequest = GetXmlInsert(pRecord);
		RequestRecord(GetConnectUrl("Sync"), "POST", RestStream(szRequest), SyncAction.SYNC_CREATE);
		return true;
	}

	/**
	 * All records go in one Add list inside a single envelope, so one request and one status reply
	 * cover the whole batch.
	 */
	public boolean InsertRecords(java.util.ArrayList<SyncRecord> records) {
		StringBuilder sb = new StringBuilder(STRING_BUFFERSIZE);
		for(int i=0;i<records.size();i++) {
			SyncRecord pRecord = records.get(i);
			if (StringUtils.isEmpty(pRecord.m_key.parentId)) {
				pRecord.m_key.parentId = GetNewUID();
			}
			pRecord.nSyncType = SyncAction.SYNC_CREATE;
			restRequests.add(pRecord);
			// convert xml
			sb.append(GetXmlInsert(pRecord));
		}
		RequestRecord(GetConnectUrl("Sync"), "POST", RestStream(sb.toString()), SyncAction.SYNC_CREATE);
		return true;
	}


	/**
	 * RequestReady runs before m_nActionSync is set, so the start message carries the action left
	 * by the previous call. A Thread can be started only once, so a second request on one instance
	 * makes start throw IllegalThreadStateException, which the catch reports through
	 * ExceptionMessage.
	 */
	public void PostRequest(String szUrl) {

		this.RequestReady();
		try {
			if (m_WebRequest != null) {
				m_WebRequest.abort();
			}

			m_nRequestType = RequestType.RESPONSE_RECORDS;
			m_nActionSync = SyncAction.SYNC_EXISTS;

			m_WebRequest = new HttpPost(szUrl);

			// authorization
			SetAuthorization();
			m_szRequestString = SyncStream(null);

			StringEntity S = new StringEntity(m_szRequestString, "UTF-8");
			m_WebRequest.setEntity(S);

			setDaemon(true);
			start();

		} catch (Exception e) {

			ExceptionMessage(0, e.toString());
		} 
	}

	/**
	 * Same as the one-argument form, but a non-empty sGuid is sent as NotifyGUID in the request
	 * body.
	 */
	public void PostRequest(String szUrl, String sGuid) {
		this.RequestReady();
		try {
			if (m_WebRequest != null) {
				m_WebRequest.abort();
			}

			m_nRequestType = RequestType.RESPONSE_RECORDS;
			m_nActionSync = SyncAction.SYNC_EXISTS;

			m_WebRequest = new HttpPost(szUrl);

			// authorization
			SetAuthorization();
			m_szRequestString = SyncStream(sGuid);

			StringEntity S = new StringEntity(m_szRequestString, "UTF-8");
			m_WebRequest.setEntity(S);

			setDaemon(true);
			start();

		} catch (Exception e) {

			ExceptionMessage(0, e.toString());
		} 
	}

	public void RequestReady() {

		TransactionStart(m_nActionSync);

	}

	/**
	 * szMethod is not read; every request is a POST. Setting RESPONSE_STATUS sends the reply
	 * through ResponseRecordStatus, which matches it against restRequests.
	 */
	public void RequestRecord(String szUrl, String szMethod, String szRequest, SyncAction action) {
		this.RequestReady();
		try {
			if (m_WebRequest != null) {
				m_WebRequest.abort();
			}

			m_nRequestType = RequestType.RESPONSE_STATUS;

			m_WebRequest = new HttpPost(szUrl);
			m_nActionSync = action;

			// authorization
			SetAuthorization();

			m_szRequestString = szRequest;

			StringEntity S = new StringEntity(m_szRequestString, "UTF-8");
			m_WebRequest.setEntity(S);

			// the request is sent from run()
			setDaemon(true);
			start();

		} catch (Exception e) {
			ExceptionMessage(0, e.toString());
		} 
	}

	/**
	 * Sends the end message with the current action before resetting it, so the receiver sees the
	 * same action as in the start message.
	 */
	public void RequestRelease() {

		TransactionEnd(m_nActionSync);

		m_nActionSync = SyncAction.SYNC_NONE;
		m_WebRequest = null;

	}

	/**
	 * m_szStream is cleared only when a parsed response exists; restRequests is always emptied,
	 * which drops any pending records.
	 */
	public void Reset() {
		if (xmlResponse != null) {
			xmlResponse = null;
			m_szStream = null;
		}

		if (restRequests != null) {
			restRequests.clear();
		}
	}

	/**
	 * pRecord.m_key.parentId must be non-null for a pending create, because equals is called on
	 * it.
	 */
	protected boolean Response(Element pMessage, SyncRecord pRecord, int status) {

		// Nothing is matched unless the collection status equals SyncStatus.SUCCESS.ordinal() (1)
		// and a handler is attached. A record that was answered returns true, which makes
		// ResponseRecordStatus drop it.
		if ((status == SyncStatus.SUCCESS.ordinal()) && (restHander != null)) {
			SyncAction nExist = SyncAction.SYNC_NONE;
			pRecord.m_key.status = GetRecordStatus(pMessage, pRecord, status);

			// The switch runs for creates, and for other actions once a response root has been
			// parsed; otherwise the record is reported with its own type and dropped.
			if ((pRecord.nSyncType == SyncAction.SYNC_CREATE) || (xmlResponse != null)) {
				switch(pRecord.nSyncType) {

				case SYNC_CREATE:
					NodeList NL = pMessage.getElementsByTagName("Add");
					for(int iElement=0;iElement < NL.getLength();iElement++) {
						Element pSync = (Element)NL.item(iElement);

						SyncRecord rec = GetRecord(pSync);
						// Creates are matched by client id; the server id from the reply replaces
						// the local one only when the reply carries one.
						if (pRecord.m_key.parentId.equals(rec.m_key.parentId)) {
							if (!StringUtils.isEmpty(rec.m_key.serverId)) {
								pRecord.m_key.serverId = rec.m_key.serverId;
							}
							pRecord.m_key.status = rec.m_key.status;

							// successfully created
							if ((pRecord.m_key.status == SyncStatus.SUCCESS.ordinal()) && (FindElement(xmlResponse, "Commands") == null)) {
								FindElement(xmlResponse, "Collection");
							}			

							nExist = SyncAction.SYNC_CREATE;							
							break;
						}
					}					
					// An unmatched create stays in restRequests for a later response.
					if (nExist != SyncAction.SYNC_CREATE) {
						// no response entry for the created record
						return false;
					}
					break;
				case SYNC_UPDATE:
					NL = pMessage.getElementsByTagName("Change");
					for(int iElement=0;iElement < NL.getLength();iElement++) {
						Element pSync = (Element)NL.item(iElement);

						SyncRecord rec = GetRecord(pSync);

						if (pRecord.m_key.serverId.compareTo(rec.m_key.serverId) == 0) {
							int nStatus = pRecord.m_key.status;
							break;
						}
					}					
					// Updates are marked answered whether or not a Change entry matched, so they
					// always leave restRequests here; deletes below behave the same way.
					nExist = SyncAction.SYNC_UPDATE;
					break;
				case SYNC_DELETE:
					NL = pMessage.getElementsByTagName("Delete");
					for(int iElement=0;iElement < NL.getLength();iElement++) {
						Element pSync = (Element)NL.item(iElement);

						SyncRecord rec = GetRecord(pSync);

						if (pRecord.m_key.serverId.compareTo(rec.m_key.serverId) == 0) {
							int nStatus = pRecord.m_key.status;
							break;
						}
					}
					nExist = SyncAction.SYNC_DELETE;
					break;
				default :

					// Fetch and other actions report every Fetch entry in the reply and return
					// false, so the pending record stays queued.
					NL = pMessage.getElementsByTagName("Fetch");
					for(int iElement=0;iElement < NL.getLength();iElement++) {
						Element pSync = (Element)NL.item(iElement);

						TransactionRecord(GetRecord(pSync), SyncAction.SYNC_EXISTS);
					}

					return false;
				}

				TransactionRecord(pRecord, nExist);
				return true;
			} else {
				TransactionRecord(pRecord, pRecord.nSyncType);
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds this record's entry in the reply and returns its Status, or the collection status when
	 * no entry matches. For an update with serverId "42" and a reply holding
	 * <Change><ServerId>42</ServerId><Status>3</Status></Change>, the result is 3.
	 */
	private int GetRecordStatus(Element pMessage, SyncRecord pRecord, int status) {

		String name;
		switch(pRecord.nSyncType) {

		case SYNC_CREATE :
			name = "Add";
			break;
		case SYNC_UPDATE :
			name = "Change";
			break;
		case SYNC_DELETE :
			name = "Delete";
			break;
		default :
			return status;
		}
		// created records are matched on the client id, the others on the server id
		boolean bCreate = (pRecord.nSyncType == SyncAction.SYNC_CREATE);
		String sMatch = bCreate ? pRecord.m_key.parentId : pRecord.m_key.serverId;

		NodeList NL = pMessage.getElementsByTagName(name);
		int iElement = 0;
		while(iElement < NL.getLength()) {
			Element pSync = (Element)NL.item(iElement);

			SyncRecord rec = GetRecord(pSync);
			if (rec == null) {
				Log.d(":GetRecordStatus STATUS", String.format("%d %d", m_nStatus, NL.getLength()));
			}
			if (sMatch.equals(bCreate ? rec.m_key.parentId : rec.m_key.serverId)) {
				status = rec.m_key.status;
				break;
			}
			iElement++;
		}

		return status;
	}

	protected void ResponseInterpret() {

		// no interpretation of the records response by default
	}

	/**
	 * Exceptions from parsing or from the chosen handler are reported through ExceptionMessage
	 * rather than thrown.
	 */
	protected void ResponseReader(String szStream) {
		try {
			if (m_bMailConvert == true) {
				// fix <STRING>
				szStream = szStream.replaceAll("&lt;", "!lt;");
				szStream = szStream.replaceAll("&gt;", "!gt;");
			}

			m_szStream = szStream;

			// The file name is used once: the raw reply is saved and the name cleared, so the next
			// response is not saved.
			if (!StringUtils.isEmpty(m_szFilename)) {

				Filesave(m_szFilename, szStream);
				m_szFilename = null;
			}

			// Disabling both entity features stops the parser from fetching external entities
			// named in the reply; parsers that reject these settings still parse with their
			// defaults.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed response
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder dbb = dbf.newDocumentBuilder();
			// The text is encoded back to UTF-8 bytes so the parser reads it as UTF-8.
			InputStream is = new ByteArrayInputStream(szStream.getBytes("utf-8"));
			xmlResponse = dbb.parse(is).getDocumentElement();

			switch(m_nRequestType) {
			case RESPONSE_RECORDS :
				ResponseInterpret();
				break;
			case RESPONSE_STATUS :
				ResponseRecordStatus(xmlResponse);
				break;
			case FETCH_RECORDS :
				ResponseRecord(xmlResponse);
				break;
			default :
				Log.d("#########", String.format("Unknown Request Type -> %d", m_nRequestType.ordinal()));
				break;
			}

		} catch (Exception e) {
			ExceptionMessage(0, e.toString());
		}
	}

	/**
	 * Processes a stored reply on the caller's thread and sends the same start and end messages as
	 * a network request, with the response code forced to 200.
	 */
	public void ResponseReader(String szStream, RequestType requestType) {
		m_nRequestType = requestType;
		m_nResponseCode = HttpURLConnection.HTTP_OK;
		RequestReady();
		ResponseReader(szStream);
		RequestRelease();

	}

	/**
	 * GetElement searches all descendants, so SyncKey, CollectionId and Status come from their
	 * first occurrence anywhere in the document.
	 */
	protected void ResponseRecord(Element xmlResponse) {

		Element xmlElement;


		// get sync_key
		xmlElement = GetElement(xmlResponse, "SyncKey");
		if (xmlElement != null) {
			SyncKeyElement(GetElementValue(xmlElement));
		}
		xmlElement = GetElement(xmlResponse, "CollectionId");
		if (xmlElement != null) {
			m_szCollectionId = GetElementValue(xmlElement);
		}
		xmlElement = GetElement(xmlResponse, "Status");
		if (xmlElement != null) {
			m_nStatus = GetElementInteger(xmlElement, 0);
		}


		// get Fetch records
		int nIndex = 0;
		NodeList NL = xmlResponse.getElementsByTagName("Fetch");
		while(nIndex < NL.getLength()) {
			Element pSync = (Element)NL.item(nIndex);
			SyncRecord record = GetRecord(pSync);
			// With no handler, fetched records are kept in restRequests for the caller; with a
			// handler, each is sent as a what 2 message.
			if (restHander == null) {
				restRequests.add(record);
			} else {
				TransactionRecord(record, SyncAction.SYNC_EXISTS);
			}
			nIndex++;
		}

	}

	protected void ResponseRecordStatus(Element xmlResponse) {

		Element xmlResult;

		// A reply without a Collection element leaves the sync key, status and pending records
		// unchanged.
		if (xmlResponse == null) {
			return;
		}
		// get Collection object
		xmlResult = FindElement(xmlResponse, "Collection");

		if (xmlResult == null) {
			return;
		}

		Element xmlElement;

		// get sync_key
		xmlElement = GetElement(xmlResult, "SyncKey");
		if (xmlElement != null) {
			SyncKeyElement(GetElementValue(xmlElement));
		}
		xmlElement = GetElement(xmlResult, "CollectionId");
		if (xmlElement != null) {
			m_szCollectionId = GetElementValue(xmlElement);
		}
		xmlElement = GetElement(xmlResult, "Status");
		if (xmlElement != null) {
			m_nStatus = GetElementInteger(xmlElement, 0);
		} else {
			m_nStatus = SyncStatus.SUCCESS.ordinal();
		}


		// match pending requests against the response, newest first
		int nIndex = restRequests.size() - 1;
		// Walking from the end lets remove(nIndex) run without shifting entries that have not been
		// visited yet.
		while(nIndex >= 0) {
			SyncRecord pRecord = restRequests.get(nIndex);

			if (Response(xmlResult, pRecord, m_nStatus)) {
				restRequests.remove(nIndex);
			}
			nIndex--;
		}
	}

	public void RestDeviceType(String szType) {
		m_restLogin.realm = szType;
	}

	/**
	 * Clearing the handler first means any message sent after this point is dropped, since every
	 * sender checks restHander.
	 */
	public void RestInterrupt() {
		restHander = null;
		if (isAlive()) {
			interrupt();
		}
		return;
	}

	public void RestServiceType(String szType) {
		m_restLogin.pushToken = szType;
	}

	/**
	 * Wraps command markup in the Sync/Collections/Collection envelope. SyncKey and CollectionId
	 * are left out when null. If no class was set, String.format writes the text "null" into
	 * Class.
	 */
	public String RestStream(String szElement) {
		StringBuilder sb = new StringBuilder(STRING_BUFFERSIZE);
		sb.append("<?xml version=\"1.0\"?>");
		sb.append("<Sync>");

		sb.append("<Collections>");

		sb.append("<Collection>");

		// set class
		sb.append(String.format("<Class>%s</Class>", m_szClass));

		// set sync key
		if (m_szSyncKey != null) {
			sb.append(String.format("<SyncKey>%s</SyncKey>", m_szSyncKey));
		}

		// set collection id
		if (m_szCollectionId != null) {
			sb.append(String.format("<CollectionId>%s</CollectionId>", m_szCollectionId));
		}

		// set commands
		sb.append(String.format("<Commands>%s</Commands>", szElement));
		sb.append("</Collection>");
		sb.append("</Collections>");

		sb.append("</Sync>");
		return sb.toString();
	}

	/**
	 * No headers are set without a user name. With both a driver token and a licence token, the
	 * token is sent as Basic and sent alone. With only a driver token, the code falls through, and
	 * setHeader replaces X-Authorization with the user credentials while X-Driver carries the
	 * token.
	 */
	protected void SetAuthorization() {
		// use auth
		if (StringUtils.isEmpty(m_restLogin.host)) {
			return;
		}

		if (!StringUtils.isEmpty(m_restLogin.driverToken)) {
			m_WebRequest.setHeader("X-Authorization", String.format("Basic %s", m_restLogin.driverToken));

			if (!StringUtils.isEmpty(m_restLogin.licenceToken)) {
				m_WebRequest.setHeader("X-Licence", String.format("Licence %s", m_restLogin.licenceToken));
				return;
			}
		}

		Log.d(".........",String.format("AUTHENTICATION TYPE : %d -> %s", m_restLogin.option, m_restLogin.host));

		// The user and password are joined as "user:password" and encoded with the platform
		// default charset before Base64.
		String szUser = String.format("%s:%s", m_restLogin.host, m_restLogin.password);
		byte[] buffer = szUser.getBytes();
		String szCredentials = null;
		try {

			szCredentials = Base64Codec.encode(buffer, Base64.DEFAULT);

			m_WebRequest.setHeader("X-Authorization", String.format("Basic %s", szCredentials));
			// Option 0 or below sends no X-AuthorizationType header.
			if (m_restLogin.option > 0) {
				// 0: default authentication type
				m_WebRequest.setHeader("X-AuthorizationType", String.format("Type %d", m_restLogin.option));
			}

			if (!StringUtils.isEmpty(m_restLogin.driverToken)) {

				m_WebRequest.setHeader("X-Driver", String.format("Driver %s", m_restLogin.driverToken));

				if (!StringUtils.isEmpty(m_restLogin.licenceToken)) {

					m_WebRequest.setHeader("X-Licence", String.format("Licence %s", m_restLogin.licenceToken));
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Any category not listed, including EMAIL if it exists, keeps the default class "Email".
	 */
	public void SetClass(ItemCategory category) {

		String szClass = "Email";
		switch(category) {

		case OFFICE:
			szClass = "Office";
			break;
		case PROPOSAL:
			szClass = "Proposal";
			break;
		case CONFERENCE:
			szClass = "Conference";
			break;
		case ETC:
			szClass = "Etc";
			break;
		}
		m_szClass = szClass;
	}

	public void SetClassString(String szClass) {
		m_szClass = szClass;
	}

	public void SetCollectionId(String szId) {
		m_szCollectionId = szId;
	}


	/**
	 * Only this overload decodes the password through getDecryptPassword and copies licence token,
	 * driver token and option; the string overloads leave those fields unchanged.
	 */
	public void SetConnectPoint(ServiceSettings representer) {
		m_restLogin.url = representer.url;
		m_restLogin.provider = StringUtils.isEmpty(representer.provider) ? RestCommandString : representer.provider;
		m_restLogin.host       = representer.host;
		m_restLogin.password   = getDecryptPassword(representer.password);
		m_restLogin.accountName  = representer.accountName;
		m_restLogin.realm      = representer.realm;
		m_restLogin.pushToken  = representer.pushToken;
		m_restLogin.serviceKey = representer.serviceKey;
		m_restLogin.licenceToken = representer.licenceToken;
		m_restLogin.driverToken  = representer.driverToken;
		m_restLogin.option     = representer.option;

	}

	/**
	 * The password is stored as given, and device id, device type and service type are cleared, so
	 * GetConnectUrl leaves them out of the query.
	 */
	public void SetConnectPoint(String szUrl, String szCommand, String szUser, String szPassword, String szName) {
		m_restLogin.url = szUrl;
		m_restLogin.provider = StringUtils.isEmpty(szCommand) ? RestCommandString : szCommand;
		m_restLogin.host       = szUser;
		m_restLogin.password   = szPassword;
		m_restLogin.accountName  = null;
		m_restLogin.realm      = null;
		m_restLogin.pushToken  = null;
		m_restLogin.serviceKey = szName;

	}

	public void SetConnectPoint(String szUrl, String szCommand, String szUser, String szPassword, String Token, String szName) {
		m_restLogin.url = szUrl;
		m_restLogin.provider = StringUtils.isEmpty(szCommand) ? RestCommandString : szCommand;
		m_restLogin.host       = szUser;
		m_restLogin.password   = szPassword;
		m_restLogin.accountName  = null;
		m_restLogin.realm      = null;
		m_restLogin.pushToken  = Token;
		m_restLogin.serviceKey = szName;

	}


	public void SetConnectPoint(String szUrl, String szCommand, String szUser, String szPassword, String szAccount, String szRealm, String szToken, String szName) {
		m_restLogin.url = szUrl;
		m_restLogin.provider = StringUtils.isEmpty(szCommand) ? RestCommandString : szCommand;
		m_restLogin.host       = szUser;
		m_restLogin.password   = szPassword;
		m_restLogin.accountName  = szAccount;
		m_restLogin.realm      = szRealm;
		m_restLogin.pushToken  = szToken;
		m_restLogin.serviceKey = szName;

	}

	/**
	 * szAccount is stored as the driver token and szRealm as the licence token, which
	 * SetAuthorization then sends as headers.
	 */
	public void SetConnectService(String szUrl, String szCommand, String szUser, String szPassword, String szAccount, String szRealm, String szName) {
		m_restLogin.url = szUrl;
		m_restLogin.provider = StringUtils.isEmpty(szCommand) ? RestCommandString : szCommand;
		m_restLogin.host       = szUser;
		m_restLogin.password   = szPassword;
		m_restLogin.licenceToken = szRealm;
		m_restLogin.driverToken  = szAccount;
		m_restLogin.accountName  = null;
		m_restLogin.realm      = null;
		m_restLogin.pushToken  = null;
		m_restLogin.serviceKey = szName;
	}

	public void SetLogin(String szUser, String szPassword) {
		m_restLogin.host = szUser;
		m_restLogin.password = szPassword;
	}

	/**
	 * Stores whatever duplicate returns in place of the current settings object, discarding
	 * earlier values.
	 */
	public void SetLoginInformation(ServiceSettings copy) {
		m_restLogin = copy.duplicate();
	}

	public void SetPassword(String szPassword) {
		m_restLogin.password = szPassword;
	}

	public void SetRequestSize(int iSize) {
		m_nWindowSize = iSize;
	}


	public void SetSaveFile(String szName) {
		m_szFilename = szName;
	}


	public void SetSyncKey(String szKey) {
		m_szSyncKey = szKey;
	}

	public void SetTimeout(int connect, int socket) {
		timeoutConnection = connect;
		timeoutSocket = socket;
	}

	public void SetUser(String szUser) {
		m_restLogin.host = szUser;
	}

	/**
	 * "{abc}12" stores key "abc" and counter 12, then increments it to 13. "{abc}" stores "abc"
	 * and only increments the counter. "xyz" or "{abc" without a closing brace stores the whole
	 * text. A numeric tail that is not an integer throws NumberFormatException. An empty or null
	 * key changes nothing.
	 */
	public void SyncKeyElement(String szKey) {
		if (!StringUtils.isEmpty(szKey)) {
			// not default key (0)
			boolean bDecode = false;
			if (szKey.charAt(0) == '{') { 
				int l = szKey.indexOf('}');
				if (l > 0) {
					bDecode = true;
					m_szSyncKey = szKey.substring(1, l); // syncKey without {}
					szKey = szKey.substring(l+1); // syncKey string format
				}

			}

			if ((bDecode == true) && (szKey.length() > 0)) {
				m_nSyncKey = Integer.parseInt(szKey);
			} else if (bDecode == false) {
				// set m_szSyncKey
				m_szSyncKey = szKey;
			}

			m_nSyncKey++;
		}
	}

	/**
	 * Unlike RestStream, this always writes SyncKey and CollectionId, adds GetChanges with the
	 * window size, and adds NotifyGUID when one is given.
	 */
	protected String SyncStream(String sGuid) {
		StringBuilder sb = new StringBuilder(STRING_BUFFERSIZE);
		sb.append("<?xml version=\"1.0\"?>");
		sb.append("<Sync>");

		sb.append("<Collections>");

		sb.append("<Collection>");

		// set class
		sb.append(String.format("<Class>%s</Class>", m_szClass));

		if (!StringUtils.isEmpty(sGuid)) {
			sb.append(String.format("<NotifyGUID>%s</NotifyGUID>", sGuid));
		}
		// set sync key
		sb.append(String.format("<SyncKey>%s</SyncKey>", m_szSyncKey));

		// set collection id
		sb.append(String.format("<CollectionId>%s</CollectionId>", m_szCollectionId));

		sb.append("<GetChanges/>");


		sb.append(String.format("<WindowSize>%d</WindowSize>", m_nWindowSize));

		sb.append("</Collection>");

		sb.append("</Collections>");

		sb.append("</Sync>");
		return sb.toString();
	}
	
	/**
	 * obj is null; arg1 carries the ordinal of the action that finished.
	 */
	protected void TransactionEnd(SyncAction action) {

		if (restHander != null) {
			Message hMessage = Message.obtain();
			// 0: request finished
			hMessage.what = 0;
			hMessage.arg1 = action.ordinal();
			hMessage.obj = null;
			restHander.sendMessage(hMessage);
		}
	}

	/**
	 * obj is the SyncRecord itself, so the receiver gets the same object that stays in
	 * restRequests while it is pending.
	 */
	protected void TransactionRecord(SyncRecord record, SyncAction action) {

		if (restHander != null) {
			Message hMessage = Message.obtain();
			// 2: record result
			hMessage.what = 2;
			hMessage.arg1 = action.ordinal();
			hMessage.obj = record;
			restHander.sendMessage(hMessage);
		}

	}

	protected void TransactionStart(SyncAction action) {

		if (restHander != null) {
			Message hMessage = Message.obtain();
			// 1: request started
			hMessage.what = 1;
			hMessage.arg1 = action.ordinal();
			hMessage.obj = null;
			restHander.sendMessage(hMessage);
		}
	}

	/**
	 * Registers the record as a pending update so ResponseRecordStatus can match the reply's
	 * Change entry by server id.
	 */
	public boolean UpdateRecord(SyncRecord record) {
		record.nSyncType = SyncAction.SYNC_UPDATE;
		restRequests.add(record);
		String szRequest = GetXmlUpdate(record);

		RequestRecord(GetConnectUrl("Sync"), "POST", RestStream(szRequest), SyncAction.SYNC_UPDATE);
		return true;
	}

	public boolean UpdateRecords(ArrayList<SyncRecord> records) {
		StringBuilder sb = new StringBuilder(STRING_BUFFERSIZE);
		for(int i=0;i<records.size();i++) {
			SyncRecord record = records.get(i);
			record.nSyncType = SyncAction.SYNC_UPDATE;
			restRequests.add(record);
			// convert xml
			sb.append(GetXmlUpdate(record));

		}
		RequestRecord(GetConnectUrl("Sync"), "POST", RestStream(sb.toString()), SyncAction.SYNC_UPDATE);
		return true;
	}

	/**
	 * The delete carries only the server id, and a reply with a SUCCESS collection status removes
	 * the record from restRequests whether or not a Delete entry matches.
	 */
	public boolean DeleteRecord(SyncRecord record) {
		record.nSyncType = SyncAction.SYNC_DELETE;
		restRequests.add(record);

		RequestRecord(GetConnectUrl("Sync"), "POST", RestStream(GetXmlDelete(record)), SyncAction.SYNC_DELETE);

		return true;
	}

	public boolean DeleteRecords(ArrayList<SyncRecord> records) {

		StringBuilder sb = new StringBuilder(STRING_BUFFERSIZE);
		for(SyncRecord record : records) {
			record.nSyncType = SyncAction.SYNC_DELETE;
			restRequests.add(record);
			// convert xml
			sb.append(GetXmlDelete(record));

		}
		RequestRecord(GetConnectUrl("Sync"), "POST", RestStream(sb.toString()), SyncAction.SYNC_DELETE);
		return true;
	}


	public String FetchWrite(SyncRecord pRecord) {
		return "";
	}

	/**
	 * The action is set before FetchRecord so RequestReady reports SYNC_EXISTS in the start
	 * message.
	 */
	public boolean FetchDefineRecord(String szType, String szId, String szExtend) {
		m_nActionSync = SyncAction.SYNC_EXISTS;

		String szRequest = GetXmlDefineFetch(szType, szId, szExtend);

		FetchRecord(GetConnectUrl("Sync"), "POST", RestStream(szRequest));
		return true;
	}

	/**
	 * FETCH_RECORDS routes the reply to ResponseRecord, which reads every Fetch entry instead of
	 * matching pending records.
	 */
	protected void FetchRecord(String szUrl, String szMethod, String szRequest) {
		this.RequestReady();
		try {
			if (m_WebRequest != null) {
				m_WebRequest.abort();
			}

			m_nRequestType = RequestType.FETCH_RECORDS;

			m_WebRequest = new HttpPost(szUrl);

			// authorization
			SetAuthorization();

			m_szRequestString = szRequest;

			StringEntity S = new StringEntity(m_szRequestString, "UTF-8");
			m_WebRequest.setEntity(S);

			setDaemon(true);
			start();

		} catch (Exception e) {
			ExceptionMessage(0, e.toString());
		} 
	}

	public boolean FetchRecord(String szId) {
		m_nActionSync = SyncAction.SYNC_EXISTS;

		FetchRecord(GetConnectUrl("Sync"), "POST", RestStream(GetXmlFetch(szId)));
		return true;
	}

	/**
	 * Unlike FetchRecord, this sends through RequestRecord, so the reply goes to
	 * ResponseRecordStatus; nothing is added to restRequests for these ids.
	 */
	public boolean FetchRecords(java.util.ArrayList<String> uids) {

		StringBuilder sb = new StringBuilder(STRING_BUFFERSIZE);

		for(String szId : uids) {
			// convert xml
			sb.append(GetXmlFetch(szId));

		}
		RequestRecord(GetConnectUrl("Sync"), "POST", RestStream(sb.toString()), SyncAction.SYNC_EXISTS);
		return true;
	}

	public void FileDelete(String szFile) {
		File F = new File(szFile);
		if (F.exists() == true) {
			F.delete();
		}
	}

	public boolean FileExist(String szFile) {
		File F = new File(szFile);
		return F.exists();
	}

	/**
	 * readLine strips line ends, so the lines are joined with no separator. A missing, unreadable
	 * or empty file is reported through ExceptionMessage instead of being parsed.
	 */
	public void FileReader(String filename, RequestType nReqType) {
		String line = null;
		String error = null;
		StringBuilder stringBuilder = new StringBuilder();
		File F = new File(filename);
		m_nRequestType = nReqType;
		m_nResponseCode = HttpURLConnection.HTTP_OK;
		try {
			FileReader fileReader = new FileReader(F); 

			BufferedReader bufferedReader = new BufferedReader(fileReader);

			try {
				while( ( line = bufferedReader.readLine() ) != null ) {

					stringBuilder.append(line);
				}
			} finally {
				bufferedReader.close();
			}

		} catch(FileNotFoundException e) {
			error = e.getMessage();

			Log.d("#############", String.format("FileNotFoundException IOException %s -> %s", filename, e.getMessage()));

		} catch(IOException e) {
			Log.d("#############", String.format("FileReader IOException %s -> %s", filename, e.getMessage()));
			error = e.getMessage();
		}
		line = stringBuilder.toString();

		if (StringUtils.isEmpty(line)) {
			ExceptionMessage(0, StringUtils.isEmpty(error) ? "Unknown error" : error);
		} else {
			RequestReady();

			ResponseReader(line);

			RequestRelease();
		}		
	}

	/**
	 * FileWriter replaces existing content and writes in the platform default charset; failures
	 * are only logged.
	 */
	protected void Filesave(String path, String data) {
		File F = new File(path);
		if (F.exists() == false) {
			try {
				F.createNewFile();
			} catch (IOException e) {
				Log.d("#############", String.format("Filesave IOException %s", path));
				return;
			}
		}

		try {
			FileWriter F_W = new FileWriter(F);
			try {
				F_W.write(data);
			} finally {
				F_W.close();
			}
		} catch (IOException e) {
			Log.d("#############", String.format("Filesave IOException %s", path));
		}

		return;
	}

	/**
	 * Queues a record as pending without sending anything and returns the new queue size; for
	 * creates the caller must set parentId, since Response calls equals on it.
	 */
	public int addRequestRecord(SyncRecord record, SyncAction action) {
		record.nSyncType = action;
		restRequests.add(record);

		return restRequests.size();
	}

	/**
	 * To convert the InputStream to String we use the
	 * Reader.read(char[] buffer) method. We iterate until the
	 * Reader return -1 which means there's no more data to
	 * read. We use the StringWriter class to produce the string.
	 */
	public String convertStreamToString(java.io.InputStream is) throws IOException {
		// The bytes are decoded as UTF-8 and the input stream is closed even if reading fails; a
		// null stream gives an empty string.
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));

				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {        
			return "";
		}
	}

	/**
	 * Empty or null passwords are returned unchanged; others go through CustomBase64.decode.
	 */
	protected String getDecryptPassword(String szPassword) {
		if(StringUtils.isEmpty(szPassword)) {
			return szPassword;
		}
		CustomBase64 base64 = new CustomBase64();

		return base64.decode(szPassword);
	}

	/**
	 * Like GetElement but accepts a null node; item(0) on an empty list gives null, so no match
	 * also returns null.
	 */
	protected Element FindElement(Element pNode, String szTag) {

		Element pElement = null;
		if (pNode != null) {
			NodeList NL = pNode.getElementsByTagName(szTag);
			if (NL != null) {
				pElement = (Element)NL.item(0);
			}
		}
		return pElement;
	}

	@Override
	public void run() {

		// Builds a new client for each run with the configured timeouts, ignoring getHttpClient;
		// disabling expect-continue sends the body without waiting for a 100 response.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		params.setBooleanParameter("http.protocol.expect-continue", false);

		HttpClient client = new DefaultHttpClient(params);
		try {
			HttpResponse response = client.execute(m_WebRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			m_nResponseCode = statusCode;
			// Only 2xx replies are read and parsed; other codes are stored in m_nResponseCode and
			// go straight to RequestRelease.
			if (statusCode >= 200 && statusCode < 300) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				StringBuilder sb = new StringBuilder(STRING_BUFFERSIZE);
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line gets a newline back because readLine removes it.
					sb.append(line + "\n");
				}
				reader.close();
				ResponseReader(sb.toString());
			}
			// An exception skips this call, so the receiver gets an error message but no end
			// message.
			RequestRelease();
		} catch (Exception e) {
			ExceptionMessage(0, e.toString());
		} finally {
			// The client is built for this run only, so its connections are closed on every path.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Values above 0 are sent as the X-AuthorizationType header.
	 */
	public void setAuthenticationType(int nType) {
		m_restLogin.option = nType;
	}

	/**
	 * Switches both date helpers between UTC and device-local handling.
	 */
	public void setDateLocale(boolean bUTC) {
		m_bUtcDate = bUTC;
	}
}
