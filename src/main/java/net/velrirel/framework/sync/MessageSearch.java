/*
 * Builds and posts message searches and turns each Result element of the reply into a MailMessage.
 * Each PostSearch overload computes an inclusive range of m_nWindowSize items from a start index,
 * may wrap a search key in a LessThan or GreaterThan ServerId filter, stores the direction in
 * m_bLessThan, and hands the body from the inherited SearchStream to PostSearchRequest. When a
 * reply is parsed, ResponseInterpret reads its status and walks every Result through GetRecord.
 * GetRecord in turn uses GetSyncKey, GetRecipient and GetAttachment, and ResponseInterpret stores
 * only records not already present before reading the Range and Total of the Store.
 */
package net.velrirel.framework.sync;

import android.os.Handler;
import android.util.Log;

import app.util.FolderKey;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;
import app.sync.contacts.SearchField;
import app.sync.contacts.SearchRequest;
import app.mail.activesync.Attachment;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Search request for the "Message" class. Each Result element of a response is turned into a
 * MailMessage.
 */
public class MessageSearch extends SearchRequest
{
	/**
	 * Only the ordinal of SUCCESS is read here, as the status of a reply that has no Status
	 * element; by declaration order NONE is 0 and SUCCESS is 1.
	 */
	enum SearchStatus
	{
		NONE,
		SUCCESS
	};
	
	public MessageSearch()
	{
		// Chains to the handler constructor, so m_szClass is set the same way for both
		// constructors.
		this(null);
	}
	
	public MessageSearch(Handler handler)
	{
		super(handler);
		// Assigned after super(handler) returns, so any value the base constructor gave m_szClass
		// is replaced.
		m_szClass = "Message";
	}
	
	/**
	 * A key that StringUtils.isEmpty accepts as empty yields an empty string, so no ServerId bound
	 * is sent; otherwise key "812" with bLessThan true becomes
	 * <LessThan><ServerId><Value>812</Value></ServerId></LessThan>, and GreaterThan is used when
	 * bLessThan is false.
	 */
	private String GetXmlSearch(String key, boolean bLessThan)
	{
		String s = "";
		
		if (StringUtils.isEmpty(key) == false) {
			s += String.format("<%s>", bLessThan ? "LessThan" : "GreaterThan");
			s += "<ServerId>";
			s += "<Value>";
			s += key;
			s += "</Value>";
			s += "</ServerId>";
			s += String.format("</%s>", bLessThan ? "LessThan" : "GreaterThan");
		}
		return s;
	}
	
	/**
	 * Each child that is missing leaves the matching Attachment field at its default; DataSize is
	 * read with 0 passed as the default to GetElementInteger.
	 */
	public Attachment GetAttachment(Element elm)
	{
		final Element xmlSize = GetElement(elm, "DataSize");		
		final Element xmlUri = GetElement(elm, "FileReference");
		final Element xmlTitle = GetElement(elm, "DisplayName");
		final Attachment attachment = new Attachment();
		
		if (xmlSize != null) {
			attachment.estimatedSize = GetElementInteger(xmlSize, 0);
		}
		if (xmlUri != null) {
			attachment.fileReference = GetElementValue(xmlUri);
		}
		if (xmlTitle != null) {
			attachment.displayName = GetElementValue(xmlTitle);
		}
		else if (StringUtils.isEmpty(attachment.fileReference) == false) {
			// without a display name, use the last path segment of the file reference
			final int nPos = attachment.fileReference.lastIndexOf('/');
			
			// A result of -1 (no slash) or 0 (slash only at the start) keeps the whole reference,
			// so "/file.pdf" stays as is, while "dir/file.pdf" has nPos 3 and gives "file.pdf".
			if (nPos <= 0) {
				attachment.displayName = attachment.fileReference;
			}
			else {
				attachment.displayName = attachment.fileReference.substring(nPos + 1);
			}
		}
		return attachment;
	}
	
	/**
	 * Builds one Segment2 from a Recipient element; LastId is stored in nSerialID, Exit becomes
	 * true only for values above 0, and absent children keep the Segment2 defaults.
	 */
	public Segment2 GetRecipient(Element elm)
	{
		final Element xmlNick = GetElement(elm, "Nick");
		final Element xmlName = GetElement(elm, "Name");
		final Element xmlRole = GetElement(elm, "Role");
		final Element xmlExit = GetElement(elm, "Exit");		
		final Element xmlLastId = GetElement(elm, "LastId");
		final Segment2 recipient = new Segment2();
		
		if (xmlNick != null) {
			recipient.szNick = GetElementValue(xmlNick);
		}
		if (xmlName != null) {
			recipient.szName = GetElementValue(xmlName);
		}
		if (xmlRole != null) {
			recipient.nRole = GetElementInteger(xmlRole, 0);
		}
		if (xmlExit != null) {
			recipient.bExit = GetElementInteger(xmlExit, 0) > 0;
		}
		if (xmlLastId != null) {
			recipient.nSerialID = GetElementInteger(xmlLastId, 0);
		}
		return recipient;
	}

	/**
	 * The key comes from GetSyncKey (LongId) and every other field from the ApplicationData child;
	 * without ApplicationData only the key is filled.
	 */
	@Override
	protected SyncRecord GetRecord(Element elm)
	{
		final MailMessage record = new MailMessage();
		
		record.m_key = this.GetSyncKey(elm);
		
		Element xmlData = this.GetElement(elm, "ApplicationData");
		
		if (xmlData != null) {
			final Element xmlName = this.GetElement(xmlData, "Name");		
			final Element xmlNick = this.GetElement(xmlData, "Nick");
			final Element xmlSubject = this.GetElement(xmlData, "Subject");
			final Element xmlRecipients = this.GetElement(xmlData, "Recipients");
			final Element xmlAttachments = this.GetElement(xmlData, "Attachments");
			
			if (xmlName != null) {
				record.From.szName = this.GetElementValue(xmlName);
			}
			if (xmlNick != null) {
				record.From.szNick = this.GetElementValue(xmlNick);
			}
			if (xmlRecipients != null) {
				// getElementsByTagName searches all descendants, not only direct children, so
				// nested Recipient elements are collected too, in document order.
				final NodeList list = xmlRecipients.getElementsByTagName("Recipient");
				
				for (int i = 0; i < list.getLength(); ++i) {
					final Element xmlChild = (Element)list.item(i);
					final Segment2 recipient = this.GetRecipient(xmlChild);
					
					record.ToArray.add(recipient);
				}
			}
			if (xmlAttachments != null) {
				final NodeList list = xmlAttachments.getElementsByTagName("Attachment");
				
				for (int i = 0; i < list.getLength(); ++i) {
					final Element xmlChild = (Element)list.item(i);
					final Attachment attachment = this.GetAttachment(xmlChild);
					
					record.Attachments.add(attachment);
				}
			}
			
			// GroupType is stored in nReserved.
			Element xmlRecord = this.GetElement(xmlData, "GroupType");
			
			if (xmlRecord != null) {
				record.nReserved = this.GetElementInteger(xmlRecord, 0);
			}
			// MessageType is preferred; AgentType is read only when MessageType is absent, and
			// either one fills nMessageType.
			xmlRecord = this.GetElement(xmlData, "MessageType");
			if (xmlRecord == null) {
				xmlRecord = this.GetElement(xmlData, "AgentType");
			}
			if (xmlRecord != null) {
				record.nMessageType = this.GetElementInteger(xmlRecord, 0);
			}
			if (xmlSubject != null) {
				record.szSubject = this.GetElementValue(xmlSubject);
			}
			xmlRecord = this.GetElement(xmlData, "Message");
			if (xmlRecord != null) {
				record.szMessage = this.GetElementValue(xmlRecord);
			}
			xmlRecord = this.GetElement(xmlData, "CreationDate");
			if (xmlRecord != null) {
				// The value must match the compact UTC form: eight date digits, a literal T, six
				// time digits and a literal Z.
				record.dtCreate = this.GetDateTimeParser(this.GetElementValue(xmlRecord), "yyyyMMdd'T'HHmmss'Z'");
			}
			xmlRecord = this.GetElement(xmlData, "MessageID");
			if (xmlRecord != null) {
				record.szMessageID = this.GetElementValue(xmlRecord);
			}
			xmlRecord = this.GetElement(xmlData, "GroupID");
			if (xmlRecord != null) {
				record.szGroupID = this.GetElementValue(xmlRecord);
			}
			// ParentID is preferred and Sequence is the fallback; both fill szParentID.
			xmlRecord = this.GetElement(xmlData, "ParentID");
			if (xmlRecord == null) {
				xmlRecord = this.GetElement(xmlData, "Sequence");
			}
			if (xmlRecord != null) {
				record.szParentID = this.GetElementValue(xmlRecord);
			}
			// Level, then Confirm, then UnRead: the first one present supplies nCount and the
			// others are not read.
			xmlRecord = this.GetElement(xmlData, "Level");
			if (xmlRecord == null) {
				xmlRecord = this.GetElement(xmlData, "Confirm");
				if (xmlRecord == null) {
					xmlRecord = this.GetElement(xmlData, "UnRead");
				}
			}
			if (xmlRecord != null) {
				record.nCount = this.GetElementInteger(xmlRecord, 0);
			}
			xmlRecord = this.GetElement(xmlData, "RecordSyncKey");
			if (xmlRecord != null) {
				record.szRecordSyncID = this.GetElementValue(xmlRecord);
			}
			xmlRecord = this.GetElement(xmlData, "TotalScore");
			if (xmlRecord != null) {
				record.nTotalScore = this.GetElementInteger(xmlRecord, 0);
			}
			// The tag is matched exactly as spelled here, ScorePaticiants.
			xmlRecord = this.GetElement(xmlData, "ScorePaticiants");
			if (xmlRecord != null) {
				record.nScoreRecipients = this.GetElementInteger(xmlRecord, 0);
			}
			xmlRecord = this.GetElement(xmlData, "Score");
			if (xmlRecord != null) {
				record.nScore = this.GetElementInteger(xmlRecord, 0);
			}
			xmlRecord = this.GetElement(xmlData, "ReplyCount");
			if (xmlRecord != null) {
				record.nReplyCount = this.GetElementInteger(xmlRecord, 0);
			}
			xmlRecord = this.GetElement(xmlData, "Warning");
			if (xmlRecord != null) {
				record.nWarning = this.GetElementInteger(xmlRecord, 0);
			}
			xmlRecord = this.GetElement(xmlData, "Status");
			if (xmlRecord != null) {
				record.nStatus = this.GetElementInteger(xmlRecord, 0);
			}
		}
		Log.d("################", String.format("GetRecord: (%s) %s", record.szParentID, record.dtCreate));
		return record;
	}

	/**
	 * Only LongId forms the key. When it is absent, serverId keeps the FolderKey default.
	 */
	@Override
	protected FolderKey GetSyncKey(Element elm)
	{
		final FolderKey key = new FolderKey();
		
		Element xmlKey = this.GetElement(elm, "LongId");
		if (xmlKey != null) {
			key.serverId = this.GetElementValue(xmlKey);
		}
		return key;
	}

	/**
	 * Wraps key in one element chosen by field through GetElementString, e.g. EMAILADDRESS gives
	 * the EmailAddress element; a null field makes the enum switch throw NullPointerException.
	 */
	@Override
	public String GetXmlSearchValue(String key, SearchField field)
	{
		String s = "";
		
		switch (field) {
		case ALIAS:
			s += GetElementString("Alias", key);
			break;
			
		// The position of default in the switch does not matter: it is taken only for constants
		// without their own case, and they search FreeText.
		default:
			s += GetElementString("FreeText", key);
			break;
			
		case FIRSTNAME:
			s += GetElementString("FirstName", key);
			break;
			
		case LASTNAME:
			s += GetElementString("LastName", key);
			break;
			
		case HOMEPHONE:
			s += GetElementString("HomePhone", key);
			break;
			
		case MOBILEPHONE:
			s += GetElementString("MobilePhone", key);
			break;
			
		case DISPLAYNAME:
			s += GetElementString("DisplayName", key);
			break;
			
		case EMAILADDRESS:
			s += GetElementString("EmailAddress", key);
			break;
			
		case TITLE:
			s += GetElementString("Title", key);
			break;
			
		case COMPANY:
			s += GetElementString("Company", key);
			break;
			
		case OFFICE:
			s += GetElementString("Office", key);
			break;

		case PHONE:
			s += GetElementString("Phone", key);
			break;
			
		case TOPLIST:
			s += GetElementString("TopList", key);
			break;

		case NEWEST:
			s += GetElementString("Newest", key);
			break;
		}
		return s;
	}

	/**
	 * Requests the window [nStartIndex, nStartIndex + m_nWindowSize - 1]. For example, nStartIndex 0 with a
	 * window of 50 asks for 0-49. The ServerId filter comes first and freeText is appended after
	 * it. m_bLessThan is set before the request is posted.
	 */
	public void PostSearch(String szUrl, int nStartIndex, String searchKey, String freeText, boolean bLessThan)
	{
		int nRangeStart = nStartIndex;
		int nRangeEnd = nRangeStart + m_nWindowSize - 1;
		String szXmlFilter = this.GetXmlSearch(searchKey, bLessThan);
		
		this.m_bLessThan = bLessThan;
		// freeText is appended unchanged, so with an empty searchKey the whole filter is just
		// freeText.
		szXmlFilter += freeText;
		
		final String buf = this.SearchStream(szXmlFilter, nRangeStart, nRangeEnd);
		
		this.PostSearchRequest(szUrl, buf);
	}
	
	/**
	 * Same as the overload above without freeText, so an empty searchKey sends an empty filter.
	 */
	public void PostSearch(String szUrl, int nStartIndex, String searchKey, boolean bLessThan)
	{
		int nRangeStart = nStartIndex;
		int nRangeEnd = nRangeStart + m_nWindowSize - 1;
		String szXmlFilter = this.GetXmlSearch(searchKey, bLessThan);

		this.m_bLessThan = bLessThan;
		final String buf = this.SearchStream(szXmlFilter, nRangeStart, nRangeEnd);
		this.PostSearchRequest(szUrl, buf);
	}
	
	/**
	 * Same as the first overload, but nSearchId is passed on to SearchStream.
	 */
	public void PostSearch(String szUrl, long nSearchId, int nStartIndex, String searchKey, String freeText, boolean bLessThan)
	{
		int nRangeStart = nStartIndex;
		int nRangeEnd = nRangeStart + m_nWindowSize - 1;
		String szXmlFilter = this.GetXmlSearch(searchKey, bLessThan);
		
		this.m_bLessThan = bLessThan;
		szXmlFilter += freeText;
		
		final String buf = this.SearchStream(szXmlFilter, nSearchId, nRangeStart, nRangeEnd);
		
		this.PostSearchRequest(szUrl, buf);
	}
	
	/**
	 * Search-id form without freeText; an empty searchKey hands SearchStream an empty filter.
	 */
	public void PostSearch(String szUrl, long nSearchId, int nStartIndex, String searchKey, boolean bLessThan)
	{
		int nRangeStart = nStartIndex;
		int nRangeEnd = nRangeStart + m_nWindowSize - 1;
		String szXmlFilter = this.GetXmlSearch(searchKey, bLessThan);

		this.m_bLessThan = bLessThan;
		final String buf = this.SearchStream(szXmlFilter, nSearchId, nRangeStart, nRangeEnd);
		this.PostSearchRequest(szUrl, buf);
	}
	
	/**
	 * szQuery is handed to SearchStream as the complete filter. No ServerId filter is built here.
	 */
	public void PostSearch(String szUrl, String szQuery, long nSearchId, int nRangeStart, boolean bLessThan)
	{
		this.m_bLessThan = bLessThan;
		// The range end is inclusive, so nRangeStart 20 with a window of 10 asks for 20-29.
		final String buf = this.SearchStream(szQuery, nSearchId, nRangeStart, nRangeStart + m_nWindowSize - 1);
		
		this.PostSearchRequest(szUrl, buf);
	}
	
	/**
	 * Parses the reply held in xmlTemporary. m_nIndex and m_nFetchCount restart at 0 for each
	 * reply, and m_nFetchCount then counts every Result, including those not stored because they
	 * were already present.
	 */
	@Override
	protected void ResponseInterpret()
	{
		// <<<
		//<Search>
	    //	<Status>1</Status>
	    //		<Response>
	    //			<Store>
		//				<Status>1</Status>
	    //				<Range>0-251</Range>
	    //				<Total>251</Total>
		//
		//				<Result>
		//
		//				</Result>
		//			</Store>
		//		</Response>
		//</Search>
		// >>>
		if (this.xmlTemporary == null) {
			// Without a parsed reply nothing is reset, so status, counts, range and total keep
			// their previous values.
			return;
		}
		Element xmlStatus = this.GetElement(this.xmlTemporary, "Status");
		
		// A missing Status counts as SUCCESS (1); a present one is read with 0 passed as the
		// default.
		m_nStatus = (xmlStatus != null ? this.GetElementInteger(xmlStatus, 0) : SearchStatus.SUCCESS.ordinal());
		m_nIndex = 0;
		m_nFetchCount = 0;
		
		Element xmlResponse = (this.xmlResponse != null ? this.GetElement(this.xmlResponse, "Response") : null);
		final NodeList nodeList = this.xmlTemporary.getElementsByTagName("Result");
		
		for (int i = 0; i < nodeList.getLength(); ++i) {
			final Element xmlRecord = (Element)nodeList.item(i);
			final MailMessage record = (MailMessage) this.GetRecord(xmlRecord);
			
			// Every record gets the GetOrganization() value before the duplicate check.
			record.nOrganizeID = GetOrganization();
			
			// When this.xmlResponse is null or has no Response element, every Result is stored;
			// otherwise only those whose serverId GetRecord(String) does not find, each with
			// SYNC_EXISTS.
			if (xmlResponse == null || this.GetRecord(record.m_key.serverId) == null) {
				this.TransactionRecord(record, SyncAction.SYNC_EXISTS);
			}
			
			m_nFetchCount += 1;
		}

		// Range and Total are read from Response/Store after the records; a missing Response or
		// Store leaves m_SerachRange and m_nTotal unchanged.
		Element xmlRoot = this.GetElement(this.xmlTemporary, "Response");
		
		if (xmlRoot != null) {
			Element xmlNode = this.GetElement(xmlRoot, "Store");
			
			if (xmlNode != null) {
				xmlRoot = this.GetElement(xmlNode, "Range");
				if (xmlRoot != null) {
					// Range text such as 0-251 is converted by GetRange.
					m_SerachRange = this.GetRange(this.GetElementValue(xmlRoot));
				}
				xmlRoot = this.GetElement(xmlNode, "Total");
				if (xmlRoot != null) {
					m_nTotal = this.GetElementInteger(xmlRoot, 0);
				}
			}
		}
	}
}
