/*
 * Base client that posts Settings-style XML requests and routes their replies. Each Post method
 * builds a fragment with one of the GetXml builders, which escape values through EscapeXml.
 * SettingStream then wraps it in a Settings document, and the URL, method, body and sync action go
 * to the inherited RequestRecord. ResponseRecordStatus takes the parsed Settings root, records its
 * status in m_nStatus, classifies the last child with SettingType into m_nSettingType, and calls
 * the matching handler. On success, each handler reads Name/Set/Status and forwards a SyncRecord
 * typed with m_nActionSync through TransactionRecord.
 */
package activesync.settings;

import android.os.Handler;

import app.util.CustomBase64;
import app.util.RestSyncClient;
import app.util.SyncRecord;
import app.util.SyncAction;
import app.auth.AssignStatus;

import org.w3c.dom.Element;

public class RestConnection extends RestSyncClient {
	/**
	 * Setting type of the most recently classified response; NONE until ResponseRecordStatus has
	 * run.
	 */
	protected SettingType m_nSettingType;

	/**
	 * Server status integers are compared against these ordinals, so inserting or reordering
	 * constants changes how every received status is read.
	 */
	public enum ResponseStatus {
	    NONE,           // 0
	    SUCCESS,        // 1
	    PROTOCOL_ERROR, // 2
	    ACCESS_DENIED,  // 3
	    SERVICE_UNABAILABLE,  // 4
	    INVALID_ARGUMENTS,    // 5	
	    CONFLICT_ARGUMENTS,   // 6
	    DENIED_POLICY         // 7	    
	}
 
	public RestConnection(Handler restHander_) {
		super(restHander_);
		m_nSettingType = SettingType.NONE;
	}
	
	// escapes XML markup characters in values placed into element text
	protected static String EscapeXml(String value) {
		// A null value comes back as null, and StringBuilder.append then writes the literal text
		// null into the element.
		if (value == null)
			return null;
		// Escapes only grow the output, so the input length is a lower bound. For example "a<b"
		// becomes "a&lt;b".
		StringBuilder buf = new StringBuilder(value.length());
		// Each of the five predefined XML entities is replaced; every other character is copied
		// unchanged.
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&apos;"); break;
				default: buf.append(ch); break;
			}
		}
		return buf.toString();
	}
	
	/**
	 * The fragment is inserted verbatim, so any values inside it must already be escaped by the
	 * builder that produced it.
	 */
	public String SettingStream(String xml_stream) {  
        StringBuilder buf = new StringBuilder(1024);  
        buf.append("<?xml version=\"1.0\"?>")
           .append("<Settings>")
           .append(xml_stream)  
           .append("</Settings>");
        return buf.toString();  
    }  
	
	/**
	 * PostUserPassword passes in the CustomBase64-encoded password, not the plain text, and it is
	 * escaped again here.
	 */
	protected String GetXmlPasswordSetting(String password) {  
        StringBuilder buf = new StringBuilder(1024);
        buf.append("<UserPassword>")
           .append("<Set>")
           .append("<Password>")
           .append(EscapeXml(password))
           .append("</Password>")
           .append("</Set>")
           .append("</UserPassword>");
        return buf.toString();  
    }
	
	/**
	 * MemberStatus is the AssignStatus ordinal, so reordering that enum changes what is sent.
	 */
	protected String GetXmlMemberAssignSetting(String nickname, AssignStatus nAction) {  
        StringBuilder buf = new StringBuilder(1024);
        buf.append("<MemberAssign>")
           .append("<Set>")
           .append("<MemberNick>")
           .append(EscapeXml(nickname))
           .append("</MemberNick>")
           .append("<MemberStatus>")
           .append(String.format("%d", nAction.ordinal()))
           .append("</MemberStatus>")
           .append("</Set>")
           .append("</MemberAssign>");
        return buf.toString();  
	}
	
	protected String GetXmlForgotPasswordSetting(String email) {  
        StringBuilder buf = new StringBuilder(1024);
        buf.append("<ForgotPassword>")
           .append("<Set>")
           .append("<EmailAddress>")
           .append(EscapeXml(email))
           .append("</EmailAddress>")
           .append("</Set>")
           .append("</ForgotPassword>");
        return buf.toString();  
	}
	
	protected String GetXmlRetryMemberRegisterSetting(String email) {  
        StringBuilder buf = new StringBuilder(1024);
        buf.append("<RetryMemberRegister>")
           .append("<Set>")
           .append("<EmailAddress>")
           .append(EscapeXml(email))
           .append("</EmailAddress>")
           .append("</Set>")
           .append("</RetryMemberRegister>");
        return buf.toString();  
	}
	
	/**
	 * Acts only when the top-level status is SUCCESS and restHander is set. The record status
	 * starts as that top-level code and is replaced by UserPassword/Set/Status. For example,
	 * top-level 1 with Set/Status 5 forwards a record whose status is 5. Returns false, forwarding
	 * nothing, if any step of the path is missing.
	 */
	private boolean UserPasswordResponse(Element element, int statusCode) {
		boolean resp = false;
		
		if (statusCode == ResponseStatus.SUCCESS.ordinal()) {
		    if(restHander != null) {
				SyncRecord record = new SyncRecord();
			    record.nSyncType = m_nActionSync;
				record.m_key.status = statusCode;
				
				// UserPassword/Set/Status
				if (GetNodeCompare(element, "UserPassword", false)) {
					// Set is expected as the first child of UserPassword; the three handlers below
					// make the same assumption.
					Element setElement = (Element) element.getFirstChild();
					if (GetNodeCompare(setElement, "Set", false)) {
						Element statusElement = GetElement(setElement, "Status");
						if (statusElement != null) {
							record.m_key.status = GetElementInteger(statusElement, 0);
							TransactionRecord(record, record.nSyncType);
							resp = true;
						}
					}
				}
			}
		}
	    return resp;
	}
	
	/**
	 * Same flow as UserPasswordResponse, reading MemberAssign/Set/Status.
	 */
	private boolean MemberAssignResponse(Element element, int statusCode) {
		boolean resp = false;
		
		if (statusCode == ResponseStatus.SUCCESS.ordinal()) {
		    if(restHander != null) {
				SyncRecord record = new SyncRecord();
			    record.nSyncType = m_nActionSync;
				record.m_key.status = statusCode;
				
				// MemberAssign/Set/Status
				if (GetNodeCompare(element, "MemberAssign", false)) {
					Element setElement = (Element) element.getFirstChild();
					if (GetNodeCompare(setElement, "Set", false)) {
						Element statusElement = GetElement(setElement, "Status");
						if (statusElement != null) {
							record.m_key.status = GetElementInteger(statusElement, 0);
							TransactionRecord(record, record.nSyncType);
							resp = true;
						}
					}
				}
			}
		}
	    return resp;
	}
	
	/**
	 * Same flow as UserPasswordResponse, reading ForgotPassword/Set/Status.
	 */
	private boolean ForgotPasswordResponse(Element element, int statusCode) {
		boolean resp = false;
		
		if (statusCode == ResponseStatus.SUCCESS.ordinal()) {
		    if(restHander != null) {
				SyncRecord record = new SyncRecord();
			    record.nSyncType = m_nActionSync;
				record.m_key.status = statusCode;
				
				// ForgotPassword/Set/Status
				if (GetNodeCompare(element, "ForgotPassword", false)) {
					Element setElement = (Element) element.getFirstChild();
					if (GetNodeCompare(setElement, "Set", false)) {
						Element statusElement = GetElement(setElement, "Status");
						if (statusElement != null) {
							record.m_key.status = GetElementInteger(statusElement, 0);
							TransactionRecord(record, record.nSyncType);
							resp = true;
						}
					}
				}
			}
		}
	    return resp;
	}
	
	/**
	 * Same flow as UserPasswordResponse, reading RetryMemberRegister/Set/Status; it is reached
	 * through the AUTHENTICATION type.
	 */
	private boolean RetryMemberRegisterResponse(Element element, int statusCode) {
		boolean resp = false;
		
		if (statusCode == ResponseStatus.SUCCESS.ordinal()) {
		    if(restHander != null) {
				SyncRecord record = new SyncRecord();
			    record.nSyncType = m_nActionSync;
				record.m_key.status = statusCode;
				
				// RetryMemberRegister/Set/Status
				if (GetNodeCompare(element, "RetryMemberRegister", false)) {
					Element setElement = (Element) element.getFirstChild();
					if (GetNodeCompare(setElement, "Set", false)) {
						Element statusElement = GetElement(setElement, "Status");
						if (statusElement != null) {
							record.m_key.status = GetElementInteger(statusElement, 0);
							TransactionRecord(record, record.nSyncType);
							resp = true;
						}
					}
				}
			}
		}
	    return resp;
	}
	
	@Override
	protected void ResponseRecordStatus(Element element) {		
		if (element == null)
			return;					
		if(!GetNodeCompare(element, "Settings", false))
			return;
		
		Element elementStatus = GetElement(element, "Status");
		// When the reply has no top-level Status, m_nStatus keeps whatever value it already held;
		// it is not reset here.
		if (elementStatus != null)
			m_nStatus = GetElementInteger(elementStatus, 0);
		
		// Only the last child of Settings is classified and handled, so when there are several
		// setting blocks only the final one has any effect.
		m_nSettingType = SettingType((Element) element.getLastChild());
		switch (m_nSettingType) {
			case DEVICE_PASSWORD:
			case DEVICE_INFORMATION:
			case USER_INFORMATION:
			case OOF:
				// These recognised types overwrite the server status with SERVICE_UNABAILABLE
				// (ordinal 4) and forward no record.
				m_nStatus = ResponseStatus.SERVICE_UNABAILABLE.ordinal();
				break;
			case USER_PASSWORD:
				UserPasswordResponse((Element) element.getLastChild(), m_nStatus);
				break;
			case MEMBER_ASSIGN:
				MemberAssignResponse((Element) element.getLastChild(), m_nStatus);	
				break;
			case FORGOT_PASSWORD:
				ForgotPasswordResponse((Element) element.getLastChild(), m_nStatus);
				break;
			case AUTHENTICATION:
				RetryMemberRegisterResponse((Element) element.getLastChild(), m_nStatus);
				break;
			default:
				// no implement
				break;
		}
	}
	
	/**
	 * Each line keeps the previous result unless the name matches, so an unrecognised or
	 * differently cased name falls through to NONE. For example, "RetryMemberRegister" maps to
	 * AUTHENTICATION.
	 */
	protected SettingType SettingType(Element node) {
        String nodeName = node.getNodeName();  
        SettingType type = SettingType.NONE;  
        type = nodeName.equals("Oof") ? SettingType.OOF : type;
        type = nodeName.equals("DeviceInformation") ? SettingType.DEVICE_INFORMATION : type;
        type = nodeName.equals("DevicePassword") ? SettingType.DEVICE_PASSWORD : type;
        type = nodeName.equals("UserInformation") ? SettingType.USER_INFORMATION : type;
        type = nodeName.equals("UserPassword") ? SettingType.USER_PASSWORD : type;
        type = nodeName.equals("MemberAssign") ? SettingType.MEMBER_ASSIGN : type;
        type = nodeName.equals("ForgotPassword") ? SettingType.FORGOT_PASSWORD : type;
        type = nodeName.equals("RetryMemberRegister") ? SettingType.AUTHENTICATION : type;
        return type;       
	}

	// Password
	public void PostUserPassword(String password) {
		// The password is Base64-encoded with CustomBase64 before it is escaped and placed in the
		// UserPassword element, then sent to the Settings endpoint as SYNC_UPDATE.
		CustomBase64 basecoder = new CustomBase64();
		String encoded_pass = basecoder.encode(password);
		RequestRecord(GetConnectUrl("Settings"), "POST", SettingStream(GetXmlPasswordSetting(encoded_pass)), SyncAction.SYNC_UPDATE);
	}
	
	// email EmailAddress
	public void PostForgotPassword(String email) {
		// ForgotPassword and RetryMemberRegister each post to an endpoint named after their
		// element and use SYNC_CREATE, not SYNC_UPDATE.
		RequestRecord(GetConnectUrl("ForgotPassword"), "POST", SettingStream(GetXmlForgotPasswordSetting(email)), SyncAction.SYNC_CREATE);
	}
	
	// email EmailAddress
	public void PostRetryMemberRegister(String email) {
		RequestRecord(GetConnectUrl("RetryMemberRegister"), "POST", SettingStream(GetXmlRetryMemberRegisterSetting(email)), SyncAction.SYNC_CREATE);
	}
	
	public void PostMemberAssign(String nickname, AssignStatus request) {
		// Member assignment goes to the Settings endpoint as SYNC_UPDATE; the status number sent
		// is the AssignStatus ordinal.
		RequestRecord(GetConnectUrl("Settings"), "POST", SettingStream(GetXmlMemberAssignSetting(nickname, request)), SyncAction.SYNC_UPDATE);
	}
	
}
