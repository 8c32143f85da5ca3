/*
 * Sync adapter for "Version" records that writes a service description and its advertisements as
 * XML and parses that XML back. FetchWrite builds the body from a ServiceInfo and hands each
 * KeywordInfo to WriteAdvertise. GetRecord and GetAdvertisement read the same tags in reverse.
 * PostSearch posts a windowed search. ResponseInterpret walks each Result in the reply, adds the
 * records not already returned by GetRecord(serverId), and then updates the range and total from
 * the Store section.
 */
package net.velrirel.framework.sync;

import android.os.Handler;
import android.text.TextUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.sync.contacts.SearchRequest;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

public class DefaultConfig extends SearchRequest
{
	/**
	 * Only the ordinals are used: SUCCESS is 1 and stands in as the status when a reply has no
	 * Status element.
	 */
	enum ResponseStatus
	{
		NONE,
		SUCCESS
	};

	public DefaultConfig()
	{
		this(null);
	}

	public DefaultConfig(Handler h)
	{
		super(h);
		// The no-argument constructor delegates here with a null handler, so m_szClass is set for
		// every instance.
		m_szClass = "Version";
	}

	/**
	 * Each child tag is written only when its field is non-empty, and text is HTML-encoded so
	 * characters such as < or & cannot break the markup. ContentType is emitted only together with
	 * Content, and an advertisement with every field empty becomes just
	 * <Advertisement></Advertisement>.
	 */
	protected String WriteAdvertise(KeywordInfo advertise)
	{
		String str = "";
		str += "<Advertisement>";
		if (StringUtils.isEmpty(advertise.szKeyword) == false) {
			str += "<Keyword>";
			str += TextUtils.htmlEncode(advertise.szKeyword);
			str += "</Keyword>";
		}
		if (StringUtils.isEmpty(advertise.szContent) == false) {
			str += "<Content>";
			str += TextUtils.htmlEncode(advertise.szContent);
			str += "</Content>";
			str += "<ContentType>";
			str += advertise.nContentType;
			str += "</ContentType>";
		}
		if (StringUtils.isEmpty(advertise.szFrom) == false) {
			str += "<DisplayName>";
			str += TextUtils.htmlEncode(advertise.szFrom);
			str += "</DisplayName>";
		}
		if (StringUtils.isEmpty(advertise.szEmail) == false) {
			str += "<Email>";
			str += TextUtils.htmlEncode(advertise.szEmail);
			str += "</Email>";
		}
		if (StringUtils.isEmpty(advertise.szPhone) == false) {
			str += "<PhoneNumber>";
			str += TextUtils.htmlEncode(advertise.szPhone);
			str += "</PhoneNumber>";
		}
		if (StringUtils.isEmpty(advertise.szHomePage) == false) {
			str += "<HomePage>";
			str += TextUtils.htmlEncode(advertise.szHomePage);
			str += "</HomePage>";
		}
		str += "</Advertisement>";
		return str;
	}
	@Override
	public String FetchWrite(SyncRecord record)
	{
		ServiceInfo item = (ServiceInfo)record;
		String str = "";

		if (!StringUtils.isEmpty(item.szServiceType))
		{
			str += "<ServiceType>";
			str += TextUtils.htmlEncode(item.szServiceType);
			str += "</ServiceType>";
		}

		if (!StringUtils.isEmpty(item.szService))
		{
			str += "<ServiceName>";
			str += TextUtils.htmlEncode(item.szService);
			str += "</ServiceName>";
		}

		if (!StringUtils.isEmpty(item.szVersion))
		{
			str += "<Version>";
			str += TextUtils.htmlEncode(item.szVersion);
			str += "</Version>";
		}

		// The wrapper is written even when Keywords is empty, which gives
		// <Advertisements></Advertisements>.
		str += "<Advertisements>";
		for (int i=0; i<item.Keywords.size(); i++)
		{
			str += WriteAdvertise(item.Keywords.get(i));
		}
		str += "</Advertisements>";

		return str;
	}

	/**
	 * Mirrors WriteAdvertise: each tag that is present overwrites its field, and absent tags leave
	 * the KeywordInfo defaults in place.
	 */
	public KeywordInfo GetAdvertisement(Element xmlAdvertisement)
	{
		KeywordInfo ads = new KeywordInfo();
		Element temp = GetElement(xmlAdvertisement, "Keyword");
		if (temp != null)
		{
			ads.szKeyword = GetElementValue(temp);
		}
		temp = GetElement(xmlAdvertisement, "Content");
		if (temp != null)
		{
			ads.szContent = GetElementValue(temp);
		}
		temp = GetElement(xmlAdvertisement, "ContentType");
		if (temp != null)
		{
			ads.nContentType = GetElementInteger(temp, ads.nContentType);
		}
		temp = GetElement(xmlAdvertisement, "DisplayName");
		if (temp != null)
		{
			ads.szFrom = GetElementValue(temp);
		}
		temp = GetElement(xmlAdvertisement, "Email");
		if (temp != null)
		{
			ads.szEmail = GetElementValue(temp);
		}
		temp = GetElement(xmlAdvertisement, "PhoneNumber");
		if (temp != null)
		{
			ads.szPhone = GetElementValue(temp);
		}
		temp = GetElement(xmlAdvertisement, "HomePage");
		if (temp != null)
		{
			ads.szHomePage = GetElementValue(temp);
		}
		return ads;
	}
	@Override
	protected SyncRecord GetRecord(Element xmlNode)
	{
		ServiceInfo item = new ServiceInfo();

		item.m_key = GetSyncKey(xmlNode);

		// Without an ApplicationData child, the record carries only its sync key.
		Element temp = GetElement(xmlNode, "ApplicationData");

		if (temp != null)
		{
			Element xmlElement = GetElement(temp, "ServiceType");
			if (xmlElement != null)
			{
				item.szServiceType = GetElementValue(xmlElement);
			}

			xmlElement = GetElement(temp, "ServiceName");
			if (xmlElement != null)
			{
				item.szService = GetElementValue(xmlElement);
			}

			xmlElement = GetElement(temp, "Version");
			if (xmlElement != null)
			{
				item.szVersion = GetElementValue(xmlElement);
			}

			xmlElement = GetElement(temp, "Advertisements");
			if (xmlElement != null)
			{
				// getElementsByTagName matches Advertisement elements at any depth below
				// Advertisements, in document order, not only direct children.
				NodeList list = xmlElement.getElementsByTagName("Advertisement");
				for (int i=0; i<list.getLength(); i++)
				{
					KeywordInfo ads = GetAdvertisement((Element)list.item(i));
					item.Keywords.add(ads);
				}
			}
		}
		return item;
	}
	public void PostSearch(String szUrl, int nIndex)
	{
		// Asks for an inclusive window starting at nIndex with an empty query string; for example,
		// nIndex 40 with a window size of 20 requests items 40 to 59.
		String stream = SearchStream("", nIndex, nIndex + m_nWindowSize - 1);
		PostSearchRequest(szUrl, stream);
	}
	@Override
	protected void ResponseInterpret()
	{
		if (xmlTemporary == null)  return;

		Element xmlNode = GetElement(xmlTemporary, "Status");
		// A missing Status counts as success (ordinal 1); a present Status is read as an integer
		// with 0 passed as the fallback.
		m_nStatus = xmlNode!=null ? GetElementInteger(xmlNode, 0) : ResponseStatus.SUCCESS.ordinal();
		// The counters restart for each reply, so m_nFetchCount ends equal to the number of Result
		// elements, including those that were not added.
		m_nIndex = 0;
		m_nFetchCount = 0;

		Element responses = null;
		if (xmlResponse != null)
		{
			responses = GetElement(xmlResponse, "Response");
		}
		NodeList results = xmlTemporary.getElementsByTagName("Result");
		for (int i=0; i<results.getLength(); i++)
		{
			ServiceInfo record = (ServiceInfo)GetRecord((Element)results.item(i));

			// only records not already known are added
			SyncRecord record2 = null;
			// The server-id lookup runs only when xmlResponse holds a Response element; otherwise
			// record2 stays null and every result is added.
			if (responses != null) record2 = GetRecord(record.m_key.serverId);

			if (record2 == null) TransactionRecord(record, SyncAction.SYNC_EXISTS);

			m_nFetchCount ++;
		}
		Element response = GetElement(xmlTemporary, "Response");
		if (response != null)
		{
			Element store = GetElement(response, "Store");
			if (store != null)
			{
				Element range = GetElement(store, "Range");
				// Range and Total are replaced only when the reply carries them under
				// Response/Store; otherwise the previous values remain.
				if (range != null) m_SerachRange = GetRange(GetElementValue(range));

				Element total = GetElement(store, "Total");
				if (total != null) m_nTotal = GetElementInteger(total, 0);
			}
		}
	}
}
