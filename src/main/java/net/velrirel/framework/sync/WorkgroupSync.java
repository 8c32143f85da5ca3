/*
 * Converts workgroup records to and from the XML used by its RestSyncClient base. FetchWrite turns
 * a Workgroup into the child elements of an add or edit request. GetRecord(Element) parses one Add
 * element back into a Workgroup. GetRecord(String) and GetFindList reparse every Add in the
 * response held in xmlResponse. ResponseInterpret sets m_nStatus from the response root and walks
 * its Collection elements. The methods that read xmlResponse depend on the base class having
 * stored a parsed response before they are called.
 */
package net.velrirel.framework.sync;

import android.os.Handler;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncRecord;

public class WorkgroupSync extends RestSyncClient{
	/**
	 * Status values are compared by ordinal, so SUCCESS is 1 and the order of these constants must
	 * not change.
	 */
	enum ResponseStatus{
		NONE,
		SUCCESS,
		ERROR2,
		ERROR3,
		ERROR4,
		ERROR5,
		EXCHANGE_ERROR, // Exchange Server 에러
		ACCESS_DENY,
		REQUEST_TIMEOUT,
		MISMATCH_KEY,
		INCORRECT_FORMAT,
		UNKNOWN_ERROR;
	}
	
	protected SyncRecord m_ActionRecord;
	public ArrayList<Workgroup> m_ArrayFolder;
	
	public WorkgroupSync(){
		this(null);
	}
	/**
	 * m_szClass names the record class this client handles in its requests to the base client.
	 */
	public WorkgroupSync(Handler handler){
		super(handler);
		m_szClass = "Workgroup";
	}	
	
	/**
	 * Matches by case-sensitive prefix on the GroupName child. A missing GroupName gives false, an
	 * empty subject matches every name, and subject must be non-null because startsWith rejects
	 * null.
	 */
	private boolean GetFindSubject(Element xmlElement, String subject){
		Element pElement = null;
		boolean bMatched = false;
		pElement = GetElement(xmlElement, "GroupName");
		if(pElement == null) return false;
		
		String szSubject = GetElementValue(pElement);		
		if(szSubject.startsWith(subject)) bMatched = true;
		
		return bMatched;
	}
	
	private void ResponseRecords(Element xmlRoot, int nType) {
		Element pRecords = xmlResponse;
		if(pRecords == null)
			return; 				
	}
	
	// Workgroup Add/Edit 요청을 위한 항목을 생성한다.
	@Override
	public String FetchWrite(SyncRecord record) {		
		// The caller must pass a Workgroup; any other SyncRecord fails this cast with a
		// ClassCastException.
		Workgroup sub = (Workgroup)record;
		
		// Builds the request body as bare child elements with no enclosing element, in a fixed
		// order. GroupName and the five numeric settings are always written; every other element
		// appears only when its value passes its check below.
		String ns = "";
		
		//<GroupName></GroupName>
		ns += "<GroupName>";
			// GroupName has no emptiness check, so it is written even when the name is null or
			// empty.
			ns += sub.szGroupName;
		ns += "</GroupName>";
		
		//<PathName></PathName>
		if (!StringUtils.isEmpty(sub.szPathName)) {
			ns += "<PathName>";
			ns += sub.szPathName;
			ns += "</PathName>";
		}
		
		//<UID></UID>
		if (!StringUtils.isEmpty(sub.szUID)) {
			ns += "<UID>";
			ns += sub.szUID;
			ns += "</UID>";
		}
		
		//<TeamId></TeamId>
		if (!StringUtils.isEmpty(sub.szTeamId)) {
			ns += "<TeamId>";
			ns += sub.szTeamId;
			ns += "</TeamId>";
		}
		
		//<ConferenceType></ConferenceType>
		ns += "<ConferenceType>";
		// Enum-backed settings are written as their ordinal numbers, the same form GetRecord reads
		// back with GetElementInteger.
		ns += sub.nConferenceType;
		ns += "</ConferenceType>";
		
		//<AccessMode></AccessMode>
		ns += "<AccessMode>";
		ns += sub.nAccessMode;
		ns += "</AccessMode>";
		
		//<OpenMode></OpenMode>
		ns += "<OpenMode>";
		ns += sub.nOpenMode;
		ns += "</OpenMode>";
		
		//<ServiceType></ServiceType>
		ns += "<ServiceType>";
		ns += sub.nServiceType;
		ns += "</ServiceType>";
		
		//<Assign></Assign>
		ns += "<Assign>";
		ns += sub.nAssign;
		ns += "</Assign>";
		
		//<CreationDate></CreationDate>	
		if (sub.dtCreate != null && sub.dtCreate != DateUtil.EMPTY_DATE) {
			ns += "<CreationDate>";
			// All three dates use the same pattern that GetRecord parses, so a written date can be
			// read back with the same helper.
			ns += GetDateTimeString(sub.dtCreate, "yyyyMMdd'T'HHmmss'Z'");
			ns += "</CreationDate>";
		}
		
		//<RevisionDate></RevisionDate>	
		if (sub.dtRevision != null && sub.dtRevision != DateUtil.EMPTY_DATE) {
			ns += "<RevisionDate>";
			ns += GetDateTimeString(sub.dtRevision, "yyyyMMdd'T'HHmmss'Z'");
			ns += "</RevisionDate>";
		}
		
		//<TerminateDate></TerminateDate>
		if (sub.dtTerminate != null && sub.dtTerminate != DateUtil.EMPTY_DATE) {
			ns += "<TerminateDate>";
			ns += GetDateTimeString(sub.dtTerminate, "yyyyMMdd'T'HHmmss'Z'");
			ns += "</TerminateDate>";
		}
		
		//<Note></Note>
		if (!StringUtils.isEmpty(sub.szNote)) {
			ns += "<Note>";
			ns += sub.szNote;
			ns += "</Note>";
		}
		
		//<Category></Category>
		if (!StringUtils.isEmpty(sub.szCategory)) {
			ns += "<Category>";
			ns += sub.szCategory;
			ns += "</Category>";
		}
		
		//<AgentID></AgentID>
		if (!StringUtils.isEmpty(sub.szAgentID)) {
			ns += "<AgentID>";
			ns += sub.szAgentID;
			ns += "</AgentID>";
		}
		
		//<AgentName></AgentName>
		if (!StringUtils.isEmpty(sub.szAgentName)) {
			ns += "<AgentName>";
			ns += sub.szAgentName;
			ns += "</AgentName>";
		}
		
		//<Location></Location>
		if (!StringUtils.isEmpty(sub.szLocation)) {
			ns += "<Location>";
			ns += sub.szLocation;
			ns += "</Location>";
		}
		
		//<Latitude></Latitude>
		if (sub.nLatitude > 0) {
			ns += "<Latitude>";
			ns += sub.nLatitude;
			ns += "</Latitude>";
		}
		
		//<Longitude></Longitude>
		if (sub.nLongitude > 0) {
			ns += "<Longitude>";
			ns += sub.nLongitude;
			ns += "</Longitude>";
		}
		
		//<Position></Position>
		if (!StringUtils.isEmpty(sub.szPosition)) {
			ns += "<Position>";
			ns += sub.szPosition;
			ns += "</Position>";
		}
		
		//<Reserved></Reserved>
		if (sub.nReserved > 0) {
			ns += "<Reserved>";
			ns += sub.nReserved;
			ns += "</Reserved>";
		}
		
		//<MemberRequest></MemberRequest>
		if (sub.bMemberRequest) {
			ns += "<MemberRequest>";
			ns += (sub.bMemberRequest == true ? "1" : "0");
			ns += "</MemberRequest>";
		}
		
		//<SharedSchedule></SharedSchedule>
		if (sub.bShareSchedule) {
			ns += "<SharedSchedule>";
			ns += (sub.bShareSchedule == true ? "1" : "0");
			ns += "</SharedSchedule>";
		}
		
		//<MemberRegister></MemberRegister>
		if (sub.bRegister) {
			ns += "<MemberRegister>";
			ns += (sub.bRegister == true ? "1" : "0");
			ns += "</MemberRegister>";
		}
		
		return ns;
	}
	
	/**
	 * xmlResponse must already hold a parsed response. szBuff is the group-name prefix to match,
	 * and bView is not read.
	 */
	public ArrayList<Workgroup> GetFindList(String szBuff , boolean bView){
		ArrayList<Workgroup> mList = new ArrayList<Workgroup>();
		Element xmlElement = null;
		
		// The SyncKey is passed to SyncKeyElement before any collection is read, so the key is
		// stored even when no Add matches.
		xmlElement = GetElement(xmlResponse , "SyncKey");
		if(xmlElement != null){
			// Save Folder Sync Info
			String szKey = GetElementValue(xmlElement);
		
			SyncKeyElement(szKey);
		}	
		
		// getElementsByTagName searches all descendants, so Collection elements at any depth are
		// visited.
		NodeList xmlCollections = xmlResponse.getElementsByTagName("Collection");
		for(int i=0;i<xmlCollections.getLength();i++){
			Element xmlCollection = (Element) xmlCollections.item(i);		
			
			xmlElement = GetElement(xmlCollection, "CollectionId");
			if(xmlElement != null){
				// m_szCollectionId and m_nStatus are overwritten for each collection, so after the
				// loop they hold the values from the last collection that had those elements.
				m_szCollectionId = GetElementValue(xmlElement);
				
			}
			xmlElement = GetElement(xmlCollection, "Status");
			if(xmlElement != null){
				m_nStatus = GetElementInteger(xmlElement, 0);
				
			}
			
			// Workgroup
			NodeList xmlAdds = xmlCollection.getElementsByTagName("Add");
			for(int a=0;a<xmlAdds.getLength();a++){
				Element xmlAdd = (Element) xmlAdds.item(a);
				// Each Add is fully parsed before the name test, so non-matching groups are still
				// parsed and then dropped.
				Workgroup workgroup = (Workgroup) GetRecord(xmlAdd);
				xmlElement = GetElement(xmlAdd, "ApplicationData");
				// The same prefix test as GetFindSubject: with szBuff "Dev", a group named
				// "Development" is kept and "My Dev" is not.
				if(GetFindSubject(xmlElement, szBuff) == true){
					// Group name starts with the search text
					mList.add(workgroup);
				}
			}					
		}
					
		return mList;			
	}	
	
	@Override
	public SyncRecord GetRecord(String szServerId) {
		// Returns null when no response has been parsed.
		if (xmlResponse == null)
			return null;

		// Every Add is reparsed on each call, so finding one record costs a full parse of each Add
		// up to the first match.
		NodeList xmlAdds = xmlResponse.getElementsByTagName("Add");
		for (int i = 0; i < xmlAdds.getLength(); i++) {
			Element xmlAdd = (Element) xmlAdds.item(i);
			SyncRecord record = GetRecord(xmlAdd);
			if (record != null)
				if (record.m_key.serverId.compareTo(szServerId) == 0) {
					return record;
				}
		}

		return null;
	}
	
	@Override
	protected SyncRecord GetRecord(Element rootElement) {
		Element xmlElement;
		// The record starts from the Workgroup defaults, and each element below overwrites only
		// the field it names. An absent element leaves that field's default in place.
		Workgroup workgroup = new Workgroup();
				
		// The key comes from GetSyncKey on the whole Add element, so any key fields it sets are
		// kept unless ParentId below overwrites the parent id.
		workgroup.m_key = GetSyncKey(rootElement);
		xmlElement = GetElement(rootElement, "ApplicationData");
		if (xmlElement != null) {
			Element xmlValue;
	
			//<GroupName></GroupName>
			xmlValue = GetElement(xmlElement, "GroupName");
			if (xmlValue != null) {
				workgroup.szGroupName = GetElementValue(xmlValue);
			}

			//<ParentId></ParentId>
			xmlValue = GetElement(xmlElement, "ParentId");
			if (xmlValue != null) {
				// ParentId is written into the key rather than a record field, overriding whatever
				// parent id GetSyncKey placed there.
				workgroup.m_key.parentId = GetElementValue(xmlValue);
			}

			//<PathName></PathName>
			xmlValue = GetElement(xmlElement, "PathName");
			if (xmlValue != null) {
				workgroup.szPathName = GetElementValue(xmlValue);
			}
			
			//<UID></UID>
			xmlValue = GetElement(xmlElement, "UID");
			if (xmlValue != null) {
				workgroup.szUID = GetElementValue(xmlValue);
			}
			
			//<TeamId></TeamId>
			xmlValue = GetElement(xmlElement, "TeamId");
			if (xmlValue != null) {
				workgroup.szTeamId = GetElementValue(xmlValue);
			}
			
			//<ConferenceType></ConferenceType>
			xmlValue = GetElement(xmlElement, "ConferenceType");
			if (xmlValue != null) {
				workgroup.nConferenceType = GetElementInteger(xmlValue,0);
			}
			
			//<AccessMode></AccessMode>
			xmlValue = GetElement(xmlElement, "AccessMode");
			if (xmlValue != null) {
				workgroup.nAccessMode = GetElementInteger(xmlValue,0);
			}
			
			//<OpenMode></OpenMode>
			xmlValue = GetElement(xmlElement, "OpenMode");
			if (xmlValue != null) {
				workgroup.nOpenMode = GetElementInteger(xmlValue,0);
			}
			
			//<ServiceType></ServiceType>
			xmlValue = GetElement(xmlElement, "ServiceType");
			if (xmlValue != null) {
				workgroup.nServiceType = GetElementInteger(xmlValue,0);
			}
			
			//<Note></Note>
			xmlValue = GetElement(xmlElement, "Note");
			if (xmlValue != null) {
				workgroup.szNote = GetElementValue(xmlValue);
			}
			
			//<CreationDate></CreationDate>
			xmlValue = GetElement(xmlElement, "CreationDate");
			if (xmlValue != null) {
				// Dates are parsed with the same pattern FetchWrite uses to write them.
				workgroup.dtCreate = GetDateTimeParser(GetElementValue(xmlValue), "yyyyMMdd'T'HHmmss'Z'");
			}
			
			//<RevisionDate></RevisionDate>
			xmlValue = GetElement(xmlElement, "RevisionDate");
			if (xmlValue != null) {
				workgroup.dtRevision = GetDateTimeParser(GetElementValue(xmlValue), "yyyyMMdd'T'HHmmss'Z'");
			}
			
			//<TerminateDate></TerminateDate>
			xmlValue = GetElement(xmlElement, "TerminateDate");
			if (xmlValue != null) {
				workgroup.dtTerminate = GetDateTimeParser(GetElementValue(xmlValue), "yyyyMMdd'T'HHmmss'Z'");
			}
			
			//<RecordSyncID></RecordSyncID>
			xmlValue = GetElement(xmlElement, "RecordSyncID");
			if (xmlValue != null) {
				workgroup.szRecordSyncID = GetElementValue(xmlValue);
			}
			
			//<AgentID></AgentID>
			xmlValue = GetElement(xmlElement, "AgentID");
			if (xmlValue != null) {
				workgroup.szAgentID = GetElementValue(xmlValue);
			}
			
			//<AgentName></AgentName>
			xmlValue = GetElement(xmlElement, "AgentName");
			if (xmlValue != null) {
				workgroup.szAgentName = GetElementValue(xmlValue);
			}
			
			//<Location></Location>
			xmlValue = GetElement(xmlElement, "Location");
			if (xmlValue != null) {
				workgroup.szLocation = GetElementValue(xmlValue);
			}
			
			//<Latitude></Latitude>
			xmlValue = GetElement(xmlElement, "Latitude");
			if (xmlValue != null) {
				// Latitude and Longitude are read through GetElementInteger with 0 as the default
				// and stored in the double fields.
				workgroup.nLatitude = GetElementInteger(xmlValue,0);
			}
			
			//<Longitude></Longitude>
			xmlValue = GetElement(xmlElement, "Longitude");
			if (xmlValue != null) {
				workgroup.nLongitude = GetElementInteger(xmlValue,0);
			}
	
			//<Position></Position>
			xmlValue = GetElement(xmlElement, "Position");
			if (xmlValue != null) {
				workgroup.szPosition = GetElementValue(xmlValue);
			}	
			
			//<Reserved></Reserved>
			xmlValue = GetElement(xmlElement, "Reserved");
			if (xmlValue != null) {
				workgroup.nReserved = GetElementInteger(xmlValue,0);
			}
			
			//<Assign></Assign>
			xmlValue = GetElement(xmlElement, "Assign");
			if (xmlValue != null) {
				workgroup.nAssign = GetElementInteger(xmlValue, 0);
			}
			
			//<MemberRequest></MemberRequest>
			xmlValue = GetElement(xmlElement, "MemberRequest");
			if (xmlValue != null) {
				// Flags are true for any value above zero, so "1" or "2" gives true while "0" or a
				// missing element leaves false.
				workgroup.bMemberRequest = GetElementInteger(xmlValue,0) > 0;
			}
			
			//<SharedSchedule></SharedSchedule>
			xmlValue = GetElement(xmlElement, "SharedSchedule");
			if (xmlValue != null) {
				workgroup.bShareSchedule = GetElementInteger(xmlValue,0) > 0;
			}
			
			//<MemberRegister></MemberRegister>
			xmlValue = GetElement(xmlElement, "MemberRegister");
			if (xmlValue != null) {
				workgroup.bRegister = GetElementInteger(xmlValue,0) > 0;;
			}
			
			//<MemberRole></MemberRole>
			xmlValue = GetElement(xmlElement, "MemberRole");
			if (xmlValue != null) {
				workgroup.nMemberRole = GetElementInteger(xmlValue,0);
			}	
					
			//<MemberStatus></MemberStatus>
			xmlValue = GetElement(xmlElement, "MemberStatus");
			if (xmlValue != null) {
				// MemberStatus writes the same field as Assign and is read later, so when both are
				// present the MemberStatus value wins.
				workgroup.nAssign = GetElementInteger(xmlValue,0);
			}				
			
			//<TotalScore></TotalScore>
			xmlValue = GetElement(xmlElement, "TotalScore");
			if (xmlValue != null) {
				workgroup.nTotalScore = GetElementInteger(xmlValue,0);
			}		
			
			//<ScorePaticiant></ScorePaticiant>
			xmlValue = GetElement(xmlElement, "ScorePaticiant");
			if (xmlValue != null) {
				workgroup.nScorePaticiant = GetElementInteger(xmlValue,0);
			}				
			
			//<RecordSyncKey></RecordSyncKey>
			xmlValue = GetElement(xmlElement, "RecordSyncKey");
			if (xmlValue != null) {
				// RecordSyncKey also fills szRecordSyncID and comes after RecordSyncID, so it
				// takes precedence when both are present.
				workgroup.szRecordSyncID = GetElementValue(xmlValue);
			}			
		}
		
		return (SyncRecord) workgroup;
	}

	@Override
	protected void ResponseInterpret() {
		Element rootElement = xmlResponse;
		if(rootElement == null)
			return;
		
		// A Status element at the root sets m_nStatus; without one the response counts as SUCCESS,
		// ordinal 1.
		Element xmlElement = GetElement(rootElement, "Status");
		if(xmlElement != null)
			m_nStatus = GetElementInteger(xmlElement, 0);
		else
			m_nStatus = ResponseStatus.SUCCESS.ordinal();
		
		// Each Collection, found at any depth, is passed with the current m_nIndex to
		// ResponseRecords.
		NodeList xmlCollections = xmlResponse.getElementsByTagName("Collection");
		for(int i=0;i<xmlCollections.getLength();i++)
			ResponseRecords((Element) xmlCollections.item(i) , m_nIndex);
	}
}
