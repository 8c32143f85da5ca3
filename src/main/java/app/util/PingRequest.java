/*
 * Sends a Ping request and reports the folders the server lists in its reply. sendPing resets the
 * client, aborts any earlier request, builds a UTF-8 POST from buildPingXml and starts the client.
 * ResponseInterpret reads the reply's Status, treats a missing Status as SUCCESS, and only for
 * SUCCESS or CHANGES passes each Folders element on. ResponseRecords then reports each Folder as a
 * SYNC_EXISTS ValueRecord whose serverId is the element's text.
 */
package app.util;

import android.os.Handler;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PingRequest extends RestSyncClient
{
	protected ArrayList<ValueRecord> records = new ArrayList<ValueRecord>();

	/**
	 * Status codes are compared with these ordinals: SUCCESS is 1 and CHANGES is 2.
	 */
	enum PingStatus
	{
		NONE,
		SUCCESS,
		CHANGES,
		PARAM_ERROR,
		GERNERAL_ERROR,
		OUTSIDE_RANGE,
		LIMIT_MAXFOLDERS,
		REMOVE_FOLDER,
		ERROR
	};

	public PingRequest(Handler msgRecipient)
	{
		super(msgRecipient);
	}

	@Override
	public void Reset()
	{
		super.Reset();
		records.clear();
	}

	@Override
	protected void ResponseInterpret()
	{
		if ( xmlResponse == null ) return;

		Element element = GetElement(xmlResponse, "HeartbeatInterval");
		if ( element != null )
			GetElementInteger(element, 0);

		element = GetElement(xmlResponse, "MaxFolders");
		if ( element != null )
			GetElementInteger(element, 0);

		element = GetElement(xmlResponse, "Status");
		// A reply without Status counts as SUCCESS, so its folder list is still read.
		if ( element != null ) m_nStatus = GetElementInteger(element, 0);
		else m_nStatus = PingStatus.SUCCESS.ordinal();

		// Any other status ends parsing before folders are reported.
		if ( m_nStatus != PingStatus.SUCCESS.ordinal() && m_nStatus != PingStatus.CHANGES.ordinal() ) return;

		NodeList listRecords = xmlResponse.getElementsByTagName("Folders");
		for ( int i = 0; i < listRecords.getLength(); ++i )
			ResponseRecords((Element) listRecords.item(i), m_nIndex);
	}

	/**
	 * nIndex is not read; each Folder element found below this node produces one report.
	 */
	protected void ResponseRecords(Element xmlResponse, int nIndex)
	{
		if ( xmlResponse == null ) return;

		ValueRecord record = null;
		SyncAction action = SyncAction.SYNC_EXISTS;
		NodeList listRecords = xmlResponse.getElementsByTagName("Folder");
		for ( int i = 0; i < listRecords.getLength(); ++i )
		{
			record = GetRecord((Element) listRecords.item(i));
			TransactionRecord(record, action);
		}
	}

	@Override
	protected ValueRecord GetRecord(Element element)
	{
		// Only the element's text is taken, and it becomes the record's serverId.
		ValueRecord record = new ValueRecord();

		record.m_key.serverId = GetElementValue(element);

		return record;
	}

	public void sendPing(String webAddress, ArrayList<ValueRecord> folders, int iHeartbeat)
	{
		// RequestReady runs first, then an earlier request still in flight is aborted before the
		// new one replaces it.
		RequestReady();

		try
		{
			if ( m_WebRequest != null ) m_WebRequest.abort();

			// Marks the request so that its reply is parsed as records.
			m_nRequestType = RequestType.RESPONSE_RECORDS;
			m_WebRequest = new HttpPost(webAddress);

			SetAuthorization();

			m_szRequestString = buildPingXml(folders, iHeartbeat);

			StringEntity wrEntity = new StringEntity(m_szRequestString, "UTF-8");
			m_WebRequest.setEntity(wrEntity);

			setDaemon(true);
			start();
		}
		catch (Exception ex)
		{
			// Any failure while building or starting the request is reported through
			// ExceptionMessage with code 0.
			ExceptionMessage(0, ex.toString());
		}
	}

	/**
	 * Returns an empty string for null folders, leaves out HeartbeatInterval when iHeartbeat is 0
	 * or less, and leaves out Folders for an empty list. For example, heartbeat 480 and one folder
	 * "5" of class "Email" give
	 * <Ping><HeartbeatInterval>480</HeartbeatInterval><Folders><Folder><Id>5</Id><Class>Email</Class></Folder></Folders></Ping>
	 * after the XML declaration.
	 */
	protected String buildPingXml(ArrayList<ValueRecord> folders, int iHeartbeat)
	{
		StringBuilder xml = new StringBuilder(1024);

		if ( folders != null )
		{
			xml.append("<?xml version=\"1.0\"?>");
			xml.append("<Ping>");
			if ( iHeartbeat > 0 )
			{
				xml.append("<HeartbeatInterval>");
				xml.append(String.format("%d", iHeartbeat));
				xml.append("</HeartbeatInterval>");
			}

			if ( folders.size() > 0 )
			{
				xml.append("<Folders>");

				for ( int i = 0; i < folders.size(); ++i )
				{
					xml.append("<Folder>");
					xml.append("<Id>");
					// Ids and class values are appended exactly as stored.
					xml.append(folders.get(i).m_key.serverId);
					xml.append("</Id>");
					xml.append("<Class>");
					xml.append(folders.get(i).value);
					xml.append("</Class>");
					xml.append("</Folder>");
				}

				xml.append("</Folders>");
			}

			xml.append("</Ping>");
		}

		return xml.toString();
	}
}
