/*
 * Builds XML search request bodies for a store named Search, posts them over HTTP and parses the
 * XML reply. A caller builds the query with GetXmlSearchValue and the body with SearchStream, then
 * passes it with a URL to PostSearchRequest, which calls start() on this object. The reply text
 * reaches the overridden ResponseReader, which parses it into a DOM root for ResponseInterpret.
 * The result range, the counters and the parsed roots are instance state, and Reset clears them
 * between searches.
 */
package app.sync.contacts;

import android.os.Handler;
import android.util.Log;

import app.mail.activesync.CountPair;
import app.util.RequestType;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Element;

public class SearchRequest extends RestSyncClient {

	/**
	 * Inclusive start and end of the current result window; while it is null, the position getters
	 * return 0.
	 */
	protected CountPair m_SerachRange = null;
	protected int m_nTotal = 0;
	protected int m_nFetchCount = 0;
	protected boolean m_bLessThan = false;
	protected Element xmlTemporary;
	/**
	 * A value above zero adds an OrganizeID element to each request body built afterwards.
	 */
	private  int nOrganizeID = 0;
	
	public SearchRequest()
	{
		this(null);
	}
	
    public SearchRequest(Handler handler)
    {
    	super(handler);
    	// This class name becomes the Name element of every body that SearchStream builds.
    	m_szClass = "Search";
    }

	/**
	 * szRequest is sent unchanged as a UTF-8 body. Any earlier HttpPost is aborted before the new
	 * one replaces it. Failures while building or starting the request go to ExceptionMessage with
	 * code 0 instead of propagating.
	 */
	public void PostSearchRequest( String szUrl, String szRequest)
	{
		RequestReady();
		
		try
		{
			if( m_WebRequest != null )
			m_WebRequest.abort();
			
			m_nRequestType = RequestType.RESPONSE_RECORDS;
			m_WebRequest = new HttpPost(szUrl);
			m_nActionSync = SyncAction.SYNC_EXISTS; 
			
			SetAuthorization();
			m_szRequestString = szRequest;
			
			StringEntity httpEntity = new StringEntity(m_szRequestString, "UTF-8");
			m_WebRequest.setEntity( httpEntity );
			
			setDaemon(true);
			start();
		}
		catch(Exception ex)
		{
			ExceptionMessage(0, ex.toString());
		}
	}
	
	public int GetStartPosition()
	{
		return m_SerachRange != null ? m_SerachRange.start : 0;
	}
	
	public int GetEndPosition()
	{
		return m_SerachRange != null ? m_SerachRange.end : 0;
	}

	/**
	 * Position just after the current window, for example 50 for range 0-49.
	 */
	public int GetNextPosition()
	{
		return m_SerachRange != null ? m_SerachRange.end + 1 : 0;
	}

	/**
	 * The count is inclusive: range 0-49 gives 50, and a single item 7-7 gives 1.
	 */
	public int GetSearchCount()
	{
		return m_SerachRange != null ? m_SerachRange.end - m_SerachRange.start + 1 : 0;
	}

	public int GetTotalCount()
	{
		return m_nTotal;
	}

	public void RangeClear()
	{
		m_SerachRange = null;
	}

	public int GetFetchCount()
	{
		return m_nFetchCount;
	}
	
	public boolean GetLessThan()
	{
		return m_bLessThan;
	}
	
	/**
	 * True when the window came back full. With a window size of 50, range 0-49 gives true, while
	 * 50-62, a count of 13, gives false.
	 */
	public boolean IsSearchContinue()
	{
		int nCount = GetSearchCount( );
		return nCount > 0 && nCount == m_nWindowSize;
	}
	
	/**
	 * Parses a start-end string into a new CountPair without storing it. Input that does not split
	 * into exactly two parts returns null; for example, -1-5 splits into three parts. Non-numeric
	 * parts throw NumberFormatException.
	 */
	public CountPair GetRange(String szRange)
	{
		String[] parts = szRange.split("-");
		if ( parts.length != 2)
			return null;
		
		CountPair range = new CountPair();
		range.start = Integer.parseInt(parts[0]);
		range.end = Integer.parseInt(parts[1]);
		
		return range;
	}

	/**
	 * Wraps szValue in the element named for the field through GetElementString; any field without
	 * its own case falls back to FreeText.
	 */
	public String GetXmlSearchValue( String szValue, SearchField field )
	{
		StringBuilder szBuilder = new StringBuilder( );
		szBuilder.append("");
		
		switch( field )
		{
		case ALIAS:
			szBuilder.append(GetElementString("Alias", szValue ));
			break;
		case COMPANY:
			szBuilder.append(GetElementString("Company", szValue));
			break;
		case DISPLAYNAME:
			szBuilder.append(GetElementString("DisplayName", szValue));
			break;
		case EMAILADDRESS:
			szBuilder.append(GetElementString("EmailAddress", szValue));
			break;
		case FIRSTNAME:
			szBuilder.append(GetElementString("FirstName", szValue));
			break;
		case HOMEPHONE:
			szBuilder.append(GetElementString("HomePhone", szValue));
			break;
		case HASHTAG:
			szBuilder.append(GetElementString("HashTag", szValue));
			break;
		case LASTNAME:
			szBuilder.append(GetElementString("LastName", szValue));
			break;
		case MOBILEPHONE:
			szBuilder.append(GetElementString("MobilePhone", szValue));
			break;
		case OFFICE:
			szBuilder.append(GetElementString("Office", szValue));
			break;
		case PHONE:
			szBuilder.append(GetElementString("Phone", szValue));
			break;
		case TITLE:
			szBuilder.append(GetElementString("Title", szValue));
			break;
		default: 
			szBuilder.append(GetElementString("FreeText", szValue));
			break;
		}
	
		return szBuilder.toString();
	}

	/**
	 * Nests Name and Query inside Store inside Search. szQuery goes in unescaped, so it must
	 * already be XML, such as the output of GetXmlSearchValue. CollectionId is added only when
	 * m_szCollectionId is non-empty, and OrganizeID only when nOrganizeID is above zero.
	 */
	public String SearchStream( String szQuery, int nStart, int nEnd )
	{
		StringBuilder szBuilder = new StringBuilder( 1024 );
		szBuilder.append("<?xml version=\"1.0\"?>");
		szBuilder.append("<Search>");
		szBuilder.append("<Store>");
		szBuilder.append("<Name>");
		szBuilder.append(m_szClass);
		szBuilder.append("</Name>");
		szBuilder.append("<Query>");
		szBuilder.append(szQuery);

		Log.d("............", String.format("SEARCH COLLECTID %s",m_szCollectionId));
		if ( !StringUtils.isEmpty(m_szCollectionId) )
		{
			szBuilder.append( "<CollectionId>" );
			szBuilder.append( m_szCollectionId );
			szBuilder.append( "</CollectionId>" );
			
		}
		Log.d("............", String.format("SEARCH ORGANIZATION %d",nOrganizeID));
		if(nOrganizeID > 0)
		{
			szBuilder.append( "<OrganizeID>" );
			szBuilder.append( String.format("%d",nOrganizeID) );
			szBuilder.append( "</OrganizeID>" );			
		}
		szBuilder.append("</Query>");
		
		// A Range is sent only when nEnd exceeds nStart: 0 and 49 give a range of 0-49, while
		// equal bounds send no range at all.
		if ( nEnd > nStart )
		{
			szBuilder.append("<Options>");
			szBuilder.append("<Range>");
			szBuilder.append( String.format( "%d-%d", nStart, nEnd ));
			szBuilder.append("</Range>");
			szBuilder.append("</Options>");
		}

		szBuilder.append("</Store>");
		szBuilder.append("</Search>");
		
		return szBuilder.toString( );
	}

	/**
	 * Builds the same body as the other overload, plus a ParentID element carrying nSearchId
	 * inside Query when that ID is above zero.
	 */
	public String SearchStream( String szQuery, long nSearchId, int nStart, int nEnd )
	{
		StringBuilder szBuilder = new StringBuilder( 1024 );
		szBuilder.append("<?xml version=\"1.0\"?>");
		szBuilder.append("<Search>");
		szBuilder.append("<Store>");
		szBuilder.append("<Name>");
		szBuilder.append(m_szClass);
		szBuilder.append("</Name>");
		szBuilder.append("<Query>");
		szBuilder.append(szQuery);

		Log.d("............", String.format("SEARCH COLLECTID %s",m_szCollectionId));
		if ( !StringUtils.isEmpty(m_szCollectionId) )
		{
			szBuilder.append( "<CollectionId>" );
			szBuilder.append( m_szCollectionId );
			szBuilder.append( "</CollectionId>" );
			
		}
		Log.d("............", String.format("SEARCH ORGANIZATION %d",nOrganizeID));
		if(nOrganizeID > 0)
		{
			szBuilder.append( "<OrganizeID>" );
			szBuilder.append( String.format("%d",nOrganizeID) );
			szBuilder.append( "</OrganizeID>" );			
		}
		if( nSearchId > 0)
		{
			szBuilder.append( "<ParentID>" );
			szBuilder.append( String.format("%d",nSearchId) );
			szBuilder.append( "</ParentID>" );						
		}
		szBuilder.append("</Query>");
		
		if ( nEnd > nStart )
		{
			szBuilder.append("<Options>");
			szBuilder.append("<Range>");
			szBuilder.append( String.format( "%d-%d", nStart, nEnd ));
			szBuilder.append("</Range>");
			szBuilder.append("</Options>");
		}

		szBuilder.append("</Store>");
		szBuilder.append("</Search>");
		
		return szBuilder.toString( );
	}

	/**
	 * After the base reset, this clears the range, both counters and the pending parsed root.
	 */
	@Override
	public void Reset()
	{
		super.Reset( );
		RangeClear( );
		m_nTotal = 0;
		m_nFetchCount = 0;
		if (xmlTemporary != null ) xmlTemporary = null;
	}
	
	/**
	 * With m_bMailConvert set, escaped angle brackets are rewritten to !lt; and !gt; so the parser
	 * keeps them as literal text instead of decoding them into angle brackets.
	 */
	@Override
	protected void ResponseReader(String szResponse)
	{
		try
		{
			if ( m_bMailConvert )
				szResponse = szResponse.replaceAll("&lt;", "!lt;").replaceAll("&gt;", "!gt;");
			
			Log.d("#########", String.format("SEARCH: %s",szResponse));
			InputStream is = new ByteArrayInputStream((szResponse).getBytes("utf-8") );
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// responses need no DOCTYPE; refuse it where the parser supports this
			try
			{
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch( ParserConfigurationException ex )
			{
				// feature not supported by this parser
			}
		        
			DocumentBuilder builder = factory.newDocumentBuilder();

			// The parsed root is stored before ResponseInterpret runs. A parse failure skips
			// interpretation and goes to ExceptionMessage. Afterwards it becomes xmlResponse, the
			// earlier reply that subclasses check the next reply's results against.
			xmlTemporary = builder.parse(is).getDocumentElement();
		
			// If ResponseInterpret throws, xmlResponse keeps the earlier root and the error goes
			// to ExceptionMessage.
			ResponseInterpret( );
			xmlResponse = xmlTemporary;
		}
		catch( Exception ex )
		{
			ExceptionMessage( 0, ex.toString( ) );
		}
	}

	/**
	 * An ID of zero or below leaves OrganizeID out of later bodies.
	 */
	public void SetOrganization(int nID)
	{
		nOrganizeID = nID;
	}

	public int GetOrganization()
	{
		return nOrganizeID;
	}

	/**
	 * Package-private status list whose ordinals run from NONE at 0, with SUCCESS at 1.
	 */
	enum StatusCode { 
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
	     
	}		

}
