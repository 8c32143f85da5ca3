/*
 * Builds and posts workgroup searches and turns each Result of the reply into a Workgroup. A
 * search is built either from numeric country, user, level and lesson codes with an optional query
 * and minimum id, or from one ServerId bound. Each PostSearch stores the direction in m_bLessThan,
 * asks SearchStream for an inclusive range of m_nWindowSize items from nSearch, and posts it.
 * ResponseInterpret parses every Result through the private GetRecord with property keys and
 * stores those that GetRecord(String) does not already find in this.xmlResponse. It then reads
 * Range and Total from the Store.
 */
package net.velrirel.framework.sync;

import android.os.Handler;

import app.util.FolderKey;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

import app.sync.contacts.SearchRequest;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkgroupSearch extends SearchRequest
{
	// Status codes of a search response
	enum SyncStatus
	{
		/**
		 * Codes follow declaration order, so NONE is 0 and SUCCESS is 1; only SUCCESS.ordinal() is
		 * read, as the status of a reply with no Status element.
		 */
		NONE,
		SUCCESS,
		VERSION_MISMATCH,
		INVALID_KEY,
		PROTOCOL_ERROR,
		SERVER_ERROR,
		CONVERSION_ERROR,
		CONFLICT_OBJECT,
		NOTFOUND_OBJECT,
		OUTOF_SPACE,
		GUID_ERROR,
		PROVOSION_ERROR,
		FOLDER_CHANGED,
		REQUEST_EMPTY,
		OUTSIDE_RANGE,
		MAXIMUM_FOLDERS,
		RETRY_REQUEST
	};
		
	/**
	 * Holds the time at which this object was created.
	 */
	Date m_dtRequest = new Date();
	
	public WorkgroupSearch()
	{
		this(null);
	}
	
	public WorkgroupSearch(Handler handler)
	{
		super(handler);
		SetRequestSize(250);
		m_szClass = "Workgroup";
	}
	
	/**
	 * Unlike GetSyncKey, this also reads Status into key.status; a missing LongId leaves serverId
	 * at the FolderKey default.
	 */
	private FolderKey GetPropertyKey(Element elm)
	{
		final FolderKey key = new FolderKey();
		Element element = this.GetElement(elm, "LongId");
		
		if (element != null) {
			key.serverId = this.GetElementValue(element);
		}
		element = this.GetElement(elm, "Status");
		if (element != null) {
			key.status = this.GetElementInteger(element, 0);
		}
		return key;
	}
	
	/**
	 * bFetch picks GetPropertyKey over GetSyncKey for the initial key, and both callers in this
	 * class pass true. A Folder child then fills the remaining fields, while without Folder only
	 * the key is set.
	 */
	private Workgroup GetRecord(Element elm, boolean bFetch)
	{
		final Workgroup record = new Workgroup();
		
		record.m_key = (bFetch ? this.GetPropertyKey(elm) : this.GetSyncKey(elm));
		
		Element groupElement = this.GetElement(elm, "Folder");
		
		if (groupElement != null) {
			// A ServerId inside Folder replaces the LongId value already placed in the key.
			Element element = this.GetElement(groupElement, "ServerId");
			
			if (element != null) {
				record.m_key.serverId = this.GetElementValue(element);
				// Only a non-empty id is passed through GetFolderKey. An empty
				// ServerId stays empty.
				if (StringUtils.isEmpty(record.m_key.serverId) == false) {
					// replace the server id with the folder key
					record.m_key.serverId = GetFolderKey(record.m_key.serverId).serverId;
				}
			}
			// Same rule as ServerId: a non-empty parent id is mapped through GetFolderKey, an
			// empty one is kept.
			element = this.GetElement(groupElement, "ParentId");
			if (element != null) {
				record.m_key.parentId = this.GetElementValue(element);
				if (StringUtils.isEmpty(record.m_key.parentId) == false) {
					record.m_key.parentId = GetFolderKey(record.m_key.parentId).serverId;
				}
			}
			element = this.GetElement(groupElement, "Type");
			if (element != null) {
				record.m_key.type = this.GetElementInteger(element, 0);
			}
			// DisplayName is preferred and GroupName is the fallback for szGroupName.
			element = this.GetElement(groupElement, "DisplayName");
			if (element == null) {
				element = this.GetElement(groupElement, "GroupName");
			}
			if (element != null) {
				record.szGroupName = this.GetElementValue(element);
			}
			element = this.GetElement(groupElement, "PathName");
			if (element != null) {
				record.szPathName = this.GetElementValue(element);
			}
			element = this.GetElement(groupElement, "UID");
			if (element != null) {
				record.szUID = this.GetElementValue(element);
			}
			element = this.GetElement(groupElement, "TeamId");
			if (element != null) {
				record.szTeamId = this.GetElementValue(element);
			}
			element = this.GetElement(groupElement, "ConferenceType");
			if (element != null) {
				record.nConferenceType = this.GetElementInteger(element, 0);
			}
			element = this.GetElement(groupElement, "AccessMode");
			if (element != null) {
				record.nAccessMode = this.GetElementInteger(element, 0);
			}
			element = this.GetElement(groupElement, "OpenMode");
			if (element != null) {
				record.nOpenMode = this.GetElementInteger(element, 0);
			}
			element = this.GetElement(groupElement, "ServiceType");
			if (element != null) {
				record.nServiceType = this.GetElementInteger(element, 0);
			}
			element = this.GetElement(groupElement, "Note");
			if (element != null) {
				record.szNote = this.GetElementValue(element);
			}
			// All three dates use the compact UTC form: eight date digits, a literal T, six time
			// digits and a literal Z.
			element = this.GetElement(groupElement, "CreationDate");
			if (element != null) {
				record.dtCreate = this.GetDateTimeParser(this.GetElementValue(element), "yyyyMMdd'T'HHmmss'Z'");
			}
			element = this.GetElement(groupElement, "RevisionDate");
			if (element != null) {
				record.dtRevision = this.GetDateTimeParser(this.GetElementValue(element), "yyyyMMdd'T'HHmmss'Z'");
			}
			element = this.GetElement(groupElement, "TerminateDate");
			if (element != null) {
				record.dtTerminate = this.GetDateTimeParser(this.GetElementValue(element), "yyyyMMdd'T'HHmmss'Z'");
			}
			element = this.GetElement(groupElement, "RecordSyncID");
			if (element != null) {
				record.szRecordSyncID = this.GetElementValue(element);
			}
			element = this.GetElement(groupElement, "AgentID");
			if (element != null) {
				record.szAgentID = this.GetElementValue(element);
			}
			element = this.GetElement(groupElement, "AgentName");
			if (element != null) {
				record.szAgentName = this.GetElementValue(element);
			}
			element = this.GetElement(groupElement, "Location");
			if (element != null) {
				record.szLocation = this.GetElementValue(element);
			}
			element = this.GetElement(groupElement, "Latitude");
			if (element != null) {
				record.nLatitude = this.GetElementInteger(element, 0);
			}
			element = this.GetElement(groupElement, "Longitude");
			if (element != null) {
				record.nLongitude = this.GetElementInteger(element, 0);
			}
			element = this.GetElement(groupElement, "Position");
			if (element != null) {
				record.szPosition = this.GetElementValue(element);
			}
			element = this.GetElement(groupElement, "Reserved");
			if (element != null) {
				record.nReserved = this.GetElementInteger(element, 0);
			}
			element = this.GetElement(groupElement, "Assign");
			if (element != null) {
				record.nAssign = this.GetElementInteger(element, 0);
			}
			// MemberRequest, SharedSchedule and MemberRegister each become true only for values
			// above 0.
			element = this.GetElement(groupElement, "MemberRequest");
			if (element != null) {
				record.bMemberRequest = this.GetElementInteger(element, 0) > 0;
			}
			element = this.GetElement(groupElement, "SharedSchedule");
			if (element != null) {
				record.bShareSchedule = this.GetElementInteger(element, 0) > 0;
			}
			element = this.GetElement(groupElement, "MemberRegister");
			if (element != null) {
				record.bRegister = this.GetElementInteger(element, 0) > 0;
			}
			element = this.GetElement(groupElement, "MemberRole");
			if (element != null) {
				record.nMemberRole = this.GetElementInteger(element, 0);
			}
			element = this.GetElement(groupElement, "MemberStatus");
			if (element != null) {
				record.nAssign = this.GetElementInteger(element, 0);
			}
			element = this.GetElement(groupElement, "TotalScore");
			if (element != null) {
				record.nTotalScore = this.GetElementInteger(element, 0);
			}
			element = this.GetElement(groupElement, "ScorePaticiant");
			if (element != null) {
				record.nScorePaticiant = this.GetElementInteger(element, 0);
			}
			// RecordSyncID and RecordSyncKey both write szRecordSyncID; RecordSyncKey is read
			// later, so it wins when both are present.
			element = this.GetElement(groupElement, "RecordSyncKey");
			if (element != null) {
				record.szRecordSyncID = this.GetElementValue(element);
			}
		}
		return record;
	}

	/**
	 * Scans every Result in this.xmlResponse, reparsing each with property keys, and returns the
	 * first whose serverId equals szUID by compareTo. Returns null when there is no response or no
	 * match, and ResponseInterpret calls it once for each incoming Result.
	 */
	@Override
	public SyncRecord GetRecord(String szUID)
	{
		if (this.xmlResponse == null) {
			return null;
		}
		String szKey;
		final NodeList nodeList = this.xmlResponse.getElementsByTagName("Result");
		
		for (int i = 0; i < nodeList.getLength(); ++i) {
			final Element xmlRecord = (Element)nodeList.item(i);
			
			final SyncRecord record = this.GetRecord(xmlRecord, true);
			
			if (record != null) {
				szKey = record.m_key.serverId;
				if (szKey.compareTo(szUID) == 0) {
					return record;
				}
			}
		}
		return null;
	}
	
	/**
	 * The LessThan or GreaterThan wrapper is always emitted, even with no criteria. Codes are
	 * added only when above 0 and szQuery only when non-empty, so nCountry 5, nLevel 3, other
	 * codes 0, no query, nMin 0 and bLessThan false give
	 * <GreaterThan><CountryCode>5</CountryCode><LevelCode>3</LevelCode></GreaterThan>.
	 */
	protected String GetXmlSearch(int nCountry, int nUser, int nLevel, int nLesson, String szQuery, long nMin, boolean bLessThan)
	{
		String s = "";
		
		s += String.format("<%s>", bLessThan ? "LessThan" : "GreaterThan");
		if (nCountry > 0) {
			s += "<CountryCode>";
			s += String.format("%d", nCountry);
			s += "</CountryCode>";
		}
		if (nUser > 0) {
			s += "<UserCode>";
			s += String.format("%d", nUser);
			s += "</UserCode>";
		}
		if (nLevel > 0) {
			s += "<LevelCode>";
			s += String.format("%d", nLevel);
			s += "</LevelCode>";
		}
		if (nLesson > 0) {
			s += "<LessonCode>";
			s += String.format("%d", nLesson);
			s += "</LessonCode>";
		}
		if (StringUtils.isEmpty(szQuery) == false) {
			s += "<SearchString>";
			s += szQuery;
			s += "</SearchString>";
		}
		if (nMin > 0) {
			s += "<ServerId>";
			s += "<Value>";
			s += String.format("%d", nMin);
			s += "</Value>";
			s += "</ServerId>";
		}
		s += String.format("</%s>", bLessThan ? "LessThan" : "GreaterThan");
		return s;
	}

	/**
	 * Unlike the criteria form, an empty key returns an empty string with no wrapper.
	 */
	protected String GetXmlSearch(String key, boolean bLessThan)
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
	 * nOrganization is sent as LevelCode. The range is inclusive, so nSearch 250 with a window of
	 * 250 asks for 250-499.
	 */
	public void PostSearch(String szUrl, int nSearch, int nCountry, int nUser, int nOrganization, int nLesson, String szQuery, long nMin, boolean bLessThan)
	{
		String szFilter = this.GetXmlSearch(nCountry, nUser, nOrganization, nLesson, szQuery, nMin, bLessThan);
		
		this.m_bLessThan = bLessThan;
		String buf = this.SearchStream(szFilter, nSearch, nSearch + m_nWindowSize - 1);
		this.PostSearchRequest(szUrl, buf);
	}

	/**
	 * szFilter is a ServerId value, not XML; an empty value sends an empty filter.
	 */
	public void PostSearch(String szUrl, int nSearch, String szFilter, boolean bLessThan)
	{
		String szXmlFilter = this.GetXmlSearch(szFilter, bLessThan);
		
		this.m_bLessThan = bLessThan;
		String buf = this.SearchStream(szXmlFilter, nSearch, nSearch + m_nWindowSize - 1);
		this.PostSearchRequest(szUrl, buf);
	}

	/**
	 * Parses the reply in xmlTemporary, resetting m_nIndex and m_nFetchCount to 0; every Result is
	 * counted, including those not stored because they were already present.
	 */
	@Override
	protected void ResponseInterpret()
	{
		// <<<
		//<Search>
	    //	<Status>1</Status>
	    //		<Response>
		//			<Status>1</Status>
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
			// Without a parsed reply nothing is reset, so earlier status, counts, range and total
			// remain.
			return;
		}
		Element xmlStatus = this.GetElement(this.xmlTemporary, "Status");
		
		m_nStatus = (xmlStatus != null) ? this.GetElementInteger(xmlStatus, 0) : SyncStatus.SUCCESS.ordinal();
		m_nIndex = 0;
		m_nFetchCount = 0;
		
		Element xmlResponse = (this.xmlResponse != null) ? this.GetElement(this.xmlResponse, "Response") : null;
		final NodeList nodeList = this.xmlTemporary.getElementsByTagName("Result");
		
		for (int i = 0; i < nodeList.getLength(); ++i) {
			final Element xmlRecord = (Element)nodeList.item(i);
			
			final SyncRecord record = this.GetRecord(xmlRecord, true);
			
			// When this.xmlResponse is null or has no Response element every record is stored;
			// otherwise only those whose serverId GetRecord(String) does not find, each with
			// SYNC_EXISTS.
			if (xmlResponse == null || this.GetRecord(record.m_key.serverId) == null) {
				this.TransactionRecord(record, SyncAction.SYNC_EXISTS);
			}
			m_nFetchCount += 1;
		}

		// Range and Total come from Response/Store after the records; a missing Response or Store
		// keeps m_SerachRange and m_nTotal as they were.
		Element xmlRoot = this.GetElement(this.xmlTemporary, "Response");
		if (xmlRoot != null) {
			Element xmlNode = this.GetElement(xmlRoot, "Store");
			
			if (xmlNode != null) {
				xmlRoot = this.GetElement(xmlNode, "Range");
				if (xmlRoot != null) {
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
