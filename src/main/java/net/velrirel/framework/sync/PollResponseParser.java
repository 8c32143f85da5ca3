/*
 * Turns a poll sync response held in the base client's xmlResponse into Survey records, and writes
 * Survey records back as XML fragments. ResponseInterpret sets m_nStatus and turns each Collection
 * element into a record queued on restRequests. GetRecord by UID and GetFindList instead scan Add
 * elements, and GetFindList also stores the sync key and the collection id. GetRecord(Element)
 * builds every Survey and calls GetItems for each Item, while FetchWrite and WriteRecordItem map
 * records back to tags.
 */
package net.velrirel.framework.sync;

import android.os.Handler;

import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncRecord;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PollResponseParser extends RestSyncClient {
	
	/**
	 * Only SUCCESS is used here: its ordinal, 1, is the status assumed when the response has no
	 * Status element.
	 */
	private enum StatusCode
	{
		NONE,
		SUCCESS,
		EXCHANGE_ERROR,
		ACCESS_DENY,
		REQUEST_TIMEOUT,
		MISMATCH_KEY,
		INCORRECT_FORMAT,
		UNKNOWN_ERROR;
	}
	public PollResponseParser() {
		this(null);
	}
	
	public PollResponseParser(Handler Handler) {
		super(Handler);
		m_szClass = "Poll";
	}
	
	/**
	 * True when the Subject child's text contains szFind as a case-sensitive substring, so subject
	 * Lunch vote matches vote but not Vote; a missing Subject gives false.
	 */
	private boolean GetFindSubject(Element xeApp,String szFind)
	{
		Element eXmlElement = null;
		String szText = null;
		
		eXmlElement = GetElement(xeApp,"Subject");
		
		if ( eXmlElement == null ) return false;
		
		szText = GetElementValue(eXmlElement);
		
		if ( szText.indexOf(szFind) >= 0 ) return true;
		
		return false;
	}

	/**
	 * The Collection element itself is parsed as the record, so each collection yields one Survey.
	 */
	private void ResponseRecords(Element xeCollect,int nResult)
	{
		Survey sSync = null;
		
		if (this.xmlResponse == null ) return;
		
		sSync = GetRecord(xeCollect);
		if ( sSync != null ) restRequests.add(sSync);
		
	}
	
	/**
	 * Parses every Add element in the whole response into a Survey and returns the first whose key
	 * serverId equals szUID exactly, or null when there is no response or no match.
	 */
	@Override
	public SyncRecord GetRecord(String szUID) {
		
		NodeList eXmlList = null;
		Element eXmlNode = null;
		SyncRecord sptr = null;
		
		if (xmlResponse == null ) return null;

		// find sync record
		eXmlList = xmlResponse.getElementsByTagName("Add");
		
		for ( int i = 0; i < eXmlList.getLength(); i++ )
		{
			eXmlNode = (Element)eXmlList.item(i);
			sptr =  GetRecord(eXmlNode);
			if ( sptr != null )
			{
				if ( sptr.m_key.serverId.compareTo(szUID) == 0 ) return sptr;
			}
				
		}
		return null;
	}

	/**
	 * The key comes from the element itself and the other fields from children of its
	 * ApplicationData child. Each field is set only when its tag exists, so absent tags keep the
	 * Survey defaults. Never returns null.
	 */
	@Override
	protected Survey GetRecord(Element xeApp)
	{
		Survey sSync = null;
		SurveyOption sItem = null;
		Element eXmlElement = null;
		Element eXmlNode = null;
		Element eXmlNode1 = null;
		
		NodeList eXmlList = null;
		int i = 0;
		
		sSync = new Survey();
		sSync.m_key = GetSyncKey(xeApp);
		eXmlNode = GetElement(xeApp,"ApplicationData");
		if( eXmlNode != null)
		{
			eXmlNode1 = GetElement(eXmlNode,"Subject");
			if (eXmlNode1 != null)
				sSync.szSubject = GetElementValue(eXmlNode1);
			
			// Dates use year, month, day, a literal T, hours, minutes, seconds and a literal Z,
			// the same pattern FetchWrite writes.
			eXmlNode1 = GetElement(eXmlNode,"CreationDate");
			if (eXmlNode1 != null)
				sSync.dtCreate = GetDateTimeParser(GetElementValue(eXmlNode1), "yyyyMMdd'T'HHmmss'Z'");
			
			eXmlNode1 = GetElement(eXmlNode,"TerminateDate");
			if (eXmlNode1 != null)
				sSync.dtTerminate = GetDateTimeParser(GetElementValue(eXmlNode1), "yyyyMMdd'T'HHmmss'Z'");
			
			eXmlNode1 = GetElement(eXmlNode,"From");
			if (eXmlNode1 != null)
				sSync.szName = GetElementValue(eXmlNode1);
								
			eXmlNode1 = GetElement(eXmlNode,"Email");
			if (eXmlNode1 != null)
				sSync.szEmail = GetElementValue(eXmlNode1);
			
			eXmlNode1 = GetElement(eXmlNode,"Note");
			if (eXmlNode1 != null)
				sSync.szNote = GetElementValue(eXmlNode1);
			
			eXmlNode1 = GetElement(eXmlNode,"Category");
			if (eXmlNode1 != null)
				sSync.szCategory = GetElementValue(eXmlNode1);
			
			// Any integer above zero means terminated; 0 or a negative value means not terminated.
			eXmlNode1 = GetElement(eXmlNode,"IsTerminated");
			if (eXmlNode1 != null)
				sSync.bTerminated = (GetElementInteger(eXmlNode1, 0) > 0 );
			
			eXmlNode1 = GetElement(eXmlNode,"Answer");
			if (eXmlNode1 != null)
				sSync.nAnswer = GetElementInteger(eXmlNode1, 0);
			
			eXmlNode1 = GetElement(eXmlNode,"Items");
			if (eXmlNode1 != null)
			{
				// Matches Item at any depth below Items, in document order, and each match becomes
				// one appended SurveyOption.
				eXmlList = eXmlNode1.getElementsByTagName("Item");
				for ( i = 0 ; i < eXmlList.getLength(); i ++)
				{
					eXmlElement =  (Element)eXmlList.item(i);
					sItem = GetItems(eXmlElement);
					sSync.RecordItems.add(sItem);
				}
			}
			eXmlNode1 = GetElement(eXmlNode,"FullName");
			if (eXmlNode1 != null)
				sSync.szFullName = GetElementValue(eXmlNode1);
			
			eXmlNode1 = GetElement(eXmlNode,"Conference");
			if (eXmlNode1 != null)
				sSync.szConference = GetElementValue(eXmlNode1);
		}
		
		return sSync;
	}

	/**
	 * A missing ItemId, Value or Count child leaves that field at its default.
	 */
	public SurveyOption GetItems(Element xeItem)
	{
		SurveyOption sItem = new SurveyOption();
		Element eXmlItem = null;
	
		eXmlItem = GetElement(xeItem,"ItemId");
		if ( eXmlItem != null)
			sItem.nItem = GetElementInteger(eXmlItem,0);
		
		eXmlItem = GetElement(xeItem,"Value");
		if ( eXmlItem != null)
			sItem.szItem = GetElementValue(eXmlItem);

		eXmlItem = GetElement(xeItem,"Count");
		if ( eXmlItem != null)
			sItem.nCount = GetElementInteger(eXmlItem, 0);
		
		return sItem;
	}
	/**
	 * Without a loaded response nothing changes, not even the status. Otherwise m_nStatus becomes
	 * the Status integer, or 1 when that element is absent, and each Collection goes to
	 * ResponseRecords in document order.
	 */
	@Override
	protected void ResponseInterpret()
	{
		int nCollect = 0;
		Element eXmlElement = null;
		NodeList eXmlList = null;
		
		if (this.xmlResponse == null ) return;
		
		// check Status
		m_nStatus = StatusCode.SUCCESS.ordinal();
		eXmlElement = GetElement(xmlResponse,"Status");
		if ( eXmlElement != null)
			m_nStatus = GetElementInteger(eXmlElement,0);
		
		// check collections
		eXmlList = this.xmlResponse.getElementsByTagName("Collection");
		
		while ( nCollect < eXmlList.getLength() )
		{
			eXmlElement = (Element) eXmlList.item(nCollect);
			if (eXmlElement != null ) ResponseRecords(eXmlElement,m_nIndex);
			nCollect++;
		}
	}

	/**
	 * Writes ItemId, the escaped Value and Count, in that order, inside an Item element; item 2
	 * with count 5 gives ItemId text 2 and Count text 5.
	 */
	protected String WriteRecordItem(SurveyOption sItem)
	{
		String szData = "";
		szData += "<Item>";
		szData += "<ItemId>";
		szData += String.format("%d",sItem.nItem);
		szData += "</ItemId>";

		szData += "<Value>";
		szData += StringUtils.escapeXml(sItem.szItem);
		szData += "</Value>";

		szData += "<Count>";
		szData += String.format("%d",sItem.nCount);
		szData += "</Count>";
		
		szData += "</Item>";

		return szData;
	}
	/**
	 * Emits sibling tags with no enclosing element, in the order Subject, CreationDate,
	 * TerminateDate, From, Email, Note, Category, IsTerminated, Answer, Items, each only for a set
	 * value. Sync must be a Survey or the cast throws ClassCastException.
	 */
	@Override
	public String FetchWrite(SyncRecord Sync) {
		String szData = "";
		Survey sSync = (Survey) Sync;
			
		// Subject
		if ( sSync.szSubject != null )
		{
			szData += "<Subject>";
			szData += StringUtils.escapeXml(sSync.szSubject);
			szData += "</Subject>";
		}
		
		// CreateDate
		if ( sSync.dtCreate != null && sSync.dtCreate != DateUtil.EMPTY_DATE)
		{
			// Written only for a non-null date that is not the DateUtil.EMPTY_DATE instance,
			// compared by reference.
			szData += "<CreationDate>";
			szData += GetDateTimeString(sSync.dtCreate,"yyyyMMdd'T'HHmmss'Z'");
			szData += "</CreationDate>";
		}
		
		// Terminate
		if (sSync.dtTerminate != null && sSync.dtTerminate != DateUtil.EMPTY_DATE)
		{
			szData += "<TerminateDate>";
			szData += GetDateTimeString(sSync.dtTerminate,"yyyyMMdd'T'HHmmss'Z'");
			szData += "</TerminateDate>";
		}
		
		// From
		if ( sSync.szName != null )
		{
			szData += "<From>";
			szData += StringUtils.escapeXml(sSync.szName);
			szData += "</From>";
		}

		// Email
		if ( sSync.szEmail != null )
		{
			szData += "<Email>";
			szData += StringUtils.escapeXml(sSync.szEmail);
			szData += "</Email>";
		}
		// Note
		if ( sSync.szNote != null )
		{
			szData += "<Note>";
			szData += StringUtils.escapeXml(sSync.szNote);
			szData += "</Note>";
		}
		// Category
		if ( sSync.szCategory != null )
		{
			szData += "<Category>";
			szData += StringUtils.escapeXml(sSync.szCategory);
			szData += "</Category>";
		}
		// Terminated
		if ( sSync.bTerminated == true )
		{
			// Written only when true, so its text is always 1; false is expressed by leaving the
			// tag out.
			szData += "<IsTerminated>";
			szData += (sSync.bTerminated ? "1":"0" );
			szData += "</IsTerminated>";
		}
		// Answer
		if ( sSync.nAnswer > 0)
		{
			// Only positive answers are written; 0 or below is left out.
			szData += "<Answer>";
			szData += String.format("%d",sSync.nAnswer);
			szData += "</Answer>";
		}
		
		if ( sSync.RecordItems.size() > 0 )
		{
			// The Items wrapper appears only when there is at least one item, and items keep their
			// list order.
			szData += "<Items>";
			
			for (int i=0 ; i < sSync.RecordItems.size(); i++ )
			{
				szData += WriteRecordItem(sSync.RecordItems.get(i));
			}
			
			szData += "</Items>";
		}

		return szData;
 	}

	
	/**
	 * Returns Surveys for the Add elements in the first Collection whose ApplicationData Subject
	 * contains szFind, in document order, or an empty list; later collections are ignored. It also
	 * hands the response SyncKey to SyncKeyElement and stores the first collection's CollectionId
	 * in m_szCollectionId.
	 */
	public ArrayList<Survey> GetFindList(String szFind,boolean bTitle)
	{
		ArrayList<Survey> arraySurvey = new ArrayList<Survey>();
		Survey sSync = null;
		Element eXmlElement = null;
		Element eXmlNode = null;
		NodeList eXmlList = null;
		Element eXmlNode1 = null;
		int nloop = 0;
		
		// check SyncKey
		eXmlElement = GetElement(xmlResponse,"SyncKey");
		if ( eXmlElement != null )
			SyncKeyElement(GetElementValue(eXmlElement));
			
		// search for Element "Collection"
		eXmlList = xmlResponse.getElementsByTagName("Collection");
		
		if (eXmlList.getLength() > 0)
		{
			// found
			eXmlNode = (Element)eXmlList.item(0);
			// CollectionId
			eXmlNode1 = GetElement(eXmlNode,"CollectionId");
			if ( eXmlNode1!= null)
				m_szCollectionId = GetElementValue(eXmlNode1);
			
			// search for Element "Add"
			eXmlList = eXmlNode.getElementsByTagName("Add");
			
			for ( nloop = 0; nloop < eXmlList.getLength(); nloop++ )
			{
				eXmlNode = (Element)eXmlList.item(nloop);
								
				if ( this.GetFindSubject(GetElement(eXmlNode,"ApplicationData"), szFind) == true )
				{
					sSync = GetRecord(eXmlNode);
					arraySurvey.add(sSync);
				}
			}
		}
		return arraySurvey;
	}
}
