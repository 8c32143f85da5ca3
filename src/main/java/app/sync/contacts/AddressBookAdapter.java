/*
 * Talks to a server address book (class GAL in requests) by building XML request fragments and
 * parsing XML replies into Contact records. PostSearch and postSearchByField wrap a filter clause
 * with a row window and post it. ResponseInterpret then reads xmlTemporary, reports each Result as
 * a Contact through TransactionRecord, and keeps status, range and total. GetRecord finds contacts
 * by server id in xmlResponse, and ResponseInterpret uses it to skip results already seen.
 * FetchWrite, GetXmlRecord and buildAddressXml turn a Contact back into element strings, mapping
 * phone, email and address kinds to tag names through PhoneType ordinals.
 */
package app.sync.contacts;

import android.os.Handler;

import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import activesync.contacts.PhoneType;
import activesync.contacts.PostalAddress;
import app.util.DateUtil;
import app.util.FolderKey;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AddressBookAdapter extends SearchRequest
{
	/**
	 * Passes 250 to SetRequestSize and sets the class label m_szClass; the handler goes to the
	 * SearchRequest constructor.
	 */
	public AddressBookAdapter(Handler handler)
	{
		super(handler);
		new Date();
		SetRequestSize(250);
		m_szClass = "Address Book";
	}
	
	/**
	 * Reads the key of a directory result. The LongId text becomes serverId, and Status becomes
	 * status through GetElementInteger with 0 as its fallback argument. A missing element leaves
	 * that field as the new FolderKey holds it.
	 */
	private FolderKey GetPropertyKey(Element xml)
    {
		FolderKey key = new FolderKey();
		final String LONG_ID = "LongId";
		Element elt = GetElement(xml, LONG_ID);
		if (elt != null)
			key.serverId = GetElementValue(elt);
		final String STATUS = "Status";
		elt = GetElement(xml, STATUS);
		if (elt != null)
			key.status = GetElementInteger(elt, 0);
		return key;
    }

	/**
	 * Stores the enum's ordinal, not the enum, so the numbers in PhoneEntry.type shift if
	 * PhoneType constants are reordered; getPhoneTagName and getEmailTagName compare against the
	 * same ordinals.
	 */
	private PhoneEntry createTypedEntry(PhoneType type, String value) {
		PhoneEntry entry = new PhoneEntry();
		entry.type = type.ordinal();
		entry.value = value;
		return entry;
	}

	/**
	 * Appends at most one email and one mobile entry, each only when its element exists. Entries
	 * already in the lists are kept, so calling this twice on one contact adds duplicates.
	 */
	private void parseEmailsAndPhones(Element props, Contact contact) {
		// Email
		final String EMAIL = "EmailAddress";
		Element emailElement = GetElement(props, EMAIL);
		if (emailElement != null) {
			contact.emails.add(createTypedEntry(PhoneType.EMAIL_ADDRESS, GetElementValue(emailElement)));
		}

		// Mobile phone
		final String MOBILE_PHONE = "MobilePhone";
		Element phoneElement = GetElement(props, MOBILE_PHONE);
		if (phoneElement != null) {
			contact.phones.add(createTypedEntry(PhoneType.CELL_PHONETYPE, GetElementValue(phoneElement)));
		}
	}

	/**
	 * Builds a Contact from one Result element, and never returns null. isGal picks the key
	 * source: true reads LongId and Status through GetPropertyKey, false uses GetSyncKey. If
	 * neither Properties nor ApplicationData is found, all fields stay unset. When FileAs is
	 * absent, LastName "A" and FirstName "B" give fullName "AB" with no separator, and both absent
	 * give an empty string.
	 */
	private Contact parseContact(Element result, boolean isGal)
	{
		Contact contact = new Contact();

		// Entry id
		contact.m_key = isGal ? GetPropertyKey(result) : GetSyncKey(result);

		// Properties
		final String PROPERTIES = "Properties";
		Element props = GetElement(result, PROPERTIES);
		// Directory results carry their fields under Properties; ApplicationData is tried only
		// when Properties is absent.
		if (props == null) {
			final String APPLICATION_DATA = "ApplicationData";
			props = GetElement(result, APPLICATION_DATA);
		}

		if (props != null) {
			// File as
			final String FILE_AS = "FileAs";
			Element fileAsElement = GetElement(props, FILE_AS);
			if (fileAsElement != null) {
				contact.fullName = GetElementValue(fileAsElement);
			}

			// Last name
			final String LAST_NAME = "LastName";
			Element lastNameElement = GetElement(props, LAST_NAME);
			if (lastNameElement != null) {
				contact.lastName = GetElementValue(lastNameElement);
			}

			// First name
			final String FIRST_NAME = "FirstName";
			Element firstNameElement = GetElement(props, FIRST_NAME);
			if (firstNameElement != null) {
				contact.firstName = GetElementValue(firstNameElement);
			}

			// Middle name
			final String MIDDLE_NAME = "MiddleName";
			Element middleNameElement = GetElement(props, MIDDLE_NAME);
			if (middleNameElement != null) {
				contact.middleName = GetElementValue(middleNameElement);
			}

			// Office location
			final String OFFICE_LOCATION = "Office";
			// The Office value is stored in company. Office, Department and Title are
			// XML-unescaped, while the name fields are taken as read.
			Element locationElement = GetElement(props, OFFICE_LOCATION);
			if (locationElement != null) {
				contact.company = StringUtils.unescapeXml(GetElementValue(locationElement));
			}

			// Department
			final String DEPARTMENT = "Department";
			Element departmentElement = GetElement(props, DEPARTMENT);
			if (departmentElement != null) {
				contact.department = StringUtils.unescapeXml(GetElementValue(departmentElement));
			}

			// Title
			final String TITLE = "Title";
			// The Title element fills jobTitle.
			Element titleElement = GetElement(props, TITLE);
			if (titleElement != null) {
				contact.jobTitle = StringUtils.unescapeXml(GetElementValue(titleElement));
			}

			// Emails and phones
			parseEmailsAndPhones(props, contact);

			// Fall back to last name + first name when no FileAs was given
			if (contact.fullName == null)
				contact.fullName = (contact.lastName != null ? contact.lastName : "")
						+ (contact.firstName != null ? contact.firstName : "");

			final String RELATION_ID = "RelationId";
			Element relationId = GetElement(props, RELATION_ID);
			if (relationId != null)
				contact.relationId = GetElementValue(relationId);

			// Privilege and Status go through Integer.parseInt, so an empty or non-numeric value
			// throws NumberFormatException and aborts the whole parse. ImageSync below is checked
			// for emptiness first, so an empty element there is tolerated.
			final String PRIV = "Privilege";
			Element relationIdPriv = GetElement(props, PRIV);
			if (relationIdPriv != null)
				contact.privilege = Integer.parseInt(GetElementValue(relationIdPriv));

			final String STATUS = "Status";
			Element statusElement = GetElement(props, STATUS);
			if (statusElement != null)
				contact.status = Integer.parseInt(GetElementValue(statusElement));

			final String IMAGE_SYNC = "ImageSync";
			Element imageStatus = GetElement(props, IMAGE_SYNC);
			if (imageStatus != null)
				if (!StringUtils.isEmpty(GetElementValue(imageStatus)))
					contact.imageSync = Integer.parseInt(GetElementValue(imageStatus));
				
			// RecordSyncKey is kept as text in szRecordSyncID, separate from the key read at the
			// top.
			final String RECORD_SYNCKEY = "RecordSyncKey";
			Element recordSyncKey = GetElement(props, RECORD_SYNCKEY);
			if (recordSyncKey != null)
				contact.szRecordSyncID = GetElementValue(recordSyncKey);
		}
		return contact;
	}

	/**
	 * Builds the Properties body for GetXmlRecord in a fixed order: FileAs, FirstName, LastName,
	 * Office, Department, Title, then one phone and one email. Empty or null strings are skipped
	 * rather than written as empty elements, and every written value is XML-escaped.
	 */
	private String buildPropertiesXml(Contact contact) {
		String xmlCommand = "";

		// File as
		if (!StringUtils.isEmpty(contact.fullName)) {
			xmlCommand += "<FileAs>";
			xmlCommand += StringUtils.escapeXml(contact.fullName);
			xmlCommand += "</FileAs>";
		}

		// First name
		if (!StringUtils.isEmpty(contact.firstName)) {
			xmlCommand += "<FirstName>";
			xmlCommand += StringUtils.escapeXml(contact.firstName);
			xmlCommand += "</FirstName>";
		}

		// Last name
		if (!StringUtils.isEmpty(contact.lastName)) {
			xmlCommand += "<LastName>";
			xmlCommand += StringUtils.escapeXml(contact.lastName);
			xmlCommand += "</LastName>";
		}

		// Location: the Office value, which parseContact stores in company
		if (!StringUtils.isEmpty(contact.company)) {
			xmlCommand += "<Office>";
			xmlCommand += StringUtils.escapeXml(contact.company);
			xmlCommand += "</Office>";
		}

		// Department
		if (!StringUtils.isEmpty(contact.department)) {
			xmlCommand += "<Department>";
			xmlCommand += StringUtils.escapeXml(contact.department);
			xmlCommand += "</Department>";
		}

		// Title
		if (!StringUtils.isEmpty(contact.title)) {
			xmlCommand += "<Title>";
			xmlCommand += StringUtils.escapeXml(contact.title);
			xmlCommand += "</Title>";
		}

		// Emails and phones: only the first one with a known tag of each kind
		for (int i = 0; i < contact.phones.size(); ++i) {
			// Phones are mapped with getEmailTagName, so only a CELL_PHONETYPE entry yields a tag
			// (MobilePhone). The break stops after the first mapped entry; for example, phones
			// [home, cell, cell] write only the first cell.
			String tag = getEmailTagName(contact.phones.get(i).type);
			if (tag != null) {
				xmlCommand += "<" + tag +">";
				xmlCommand += StringUtils.escapeXml(contact.phones.get(i).value);
				xmlCommand += "</" + tag +">";
				break;
			}
		}

		// Same scan for emails: the first entry whose type is one of the three email ordinals is
		// written as Email1Address, Email2Address or Email3Address, and the rest are dropped.
		for (int i = 0; i < contact.emails.size(); ++i) {
			String tag = getEmailTagName(contact.emails.get(i).type);
			if (tag != null) {
				xmlCommand += "<" + tag +">";
				xmlCommand += StringUtils.escapeXml(contact.emails.get(i).value);
				xmlCommand += "</" + tag +">";
				break;
			}
		}
		return xmlCommand;
	}

	/**
	 * Serializes a Contact's full field set as a flat run of elements with no wrapper element. rec
	 * must be a Contact, or the cast throws ClassCastException. Unlike buildPropertiesXml, it
	 * writes middle name, birthday, company, job title, web page, every mapped phone and email,
	 * and each address.
	 */
	@Override
	public String FetchWrite(SyncRecord rec)
	{
		Contact contact = (Contact)rec;

		String xmlCommand = "";

		// File as
		if (!StringUtils.isEmpty(contact.fullName)) {
			xmlCommand += "<FileAs>";
			xmlCommand += StringUtils.escapeXml(contact.fullName);
			xmlCommand += "</FileAs>";
		}

		// First name
		if (!StringUtils.isEmpty( contact.firstName)) {
			xmlCommand += "<FirstName>";
			xmlCommand += StringUtils.escapeXml(contact.firstName);
			xmlCommand += "</FirstName>";
		}

		// Middle Name
		if (!StringUtils.isEmpty( contact.middleName)) {
			xmlCommand += "<MiddleName>";
			xmlCommand += StringUtils.escapeXml(contact.middleName);
			xmlCommand += "</MiddleName>";
		}

		// Last name
		if (!StringUtils.isEmpty( contact.lastName)) {
			xmlCommand += "<LastName>";
			xmlCommand += StringUtils.escapeXml(contact.lastName);
			xmlCommand += "</LastName>";
		}

		// Birthday
		if (contact.birthday != null && contact.birthday != DateUtil.EMPTY_DATE) {
			// This runs only when birthday is neither null nor the DateUtil.EMPTY_DATE object
			// itself; the check compares references, not date values. The date is formatted
			// through GetDateTimeString with the pattern passed, which ends in milliseconds and a
			// literal Z.
			xmlCommand += "<Birthday>";
			xmlCommand += GetDateTimeString( contact.birthday, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			xmlCommand += "</Birthday>";
		}

		// Company name
		if (!StringUtils.isEmpty( contact.company)) {
			xmlCommand += "<CompanyName>";
			xmlCommand += StringUtils.escapeXml( contact.company);
			xmlCommand += "</CompanyName>";
		}

		// Department
		if (!StringUtils.isEmpty( contact.department)) {
			xmlCommand += "<Department>";
			xmlCommand += StringUtils.escapeXml( contact.department);
			xmlCommand += "</Department>";
		}

		// Title
		if (!StringUtils.isEmpty( contact.title)) {
			xmlCommand += "<Title>";
			xmlCommand += StringUtils.escapeXml( contact.title);
			xmlCommand += "</Title>";
		}

		// Job title
		if (!StringUtils.isEmpty( contact.jobTitle)) {
			xmlCommand += "<JobTitle>";
			xmlCommand += StringUtils.escapeXml( contact.jobTitle);
			xmlCommand += "</JobTitle>";
		}

		if (!StringUtils.isEmpty( contact.webPage)) {
			xmlCommand += "<WebPage>";
			xmlCommand += StringUtils.escapeXml(contact.webPage);
			xmlCommand += "</WebPage>";
		}

		// Every phone with a mapped tag is written, in list order. Types for which getPhoneTagName
		// returns null (video, voice, modem, ISDN, PCS and unlisted ordinals) are left out without
		// notice.
		for (int i = 0; i < contact.phones.size(); ++i) {
			String tag = getPhoneTagName(contact.phones.get(i).type);
			if (tag != null) {
				xmlCommand += "<" + tag +">";
				xmlCommand += StringUtils.escapeXml(contact.phones.get(i).value);
				xmlCommand += "</" + tag +">";
			}
		}

		// Emails also go through getPhoneTagName, which maps the email and IM ordinals as well.
		// Two entries of the same type therefore produce two elements with the same tag.
		for (int i = 0; i < contact.emails.size(); ++i) {
			String tag = getPhoneTagName(contact.emails.get(i).type);
			if (tag != null) {
				xmlCommand += "<" + tag +">";
				xmlCommand += StringUtils.escapeXml(contact.emails.get(i).value);
				xmlCommand += "</" + tag +">";
			}
		}

		//addresses
		for (int i = 0; i < contact.addresses.size(); ++i) {
			// Each address adds its five elements, or nothing when its type is not home, work or
			// other.
			xmlCommand += buildAddressXml(contact.addresses.get(i));
		}
		return xmlCommand;
	}

	/**
	 * Searches the last full response (xmlResponse) for a Result whose LongId equals the given id,
	 * parsing every Result again as a directory entry on each call. Returns null when there is no
	 * response or no match; if several match, the first in document order wins.
	 */
	@Override
	public SyncRecord GetRecord( String m_szLongId)
	{
		if (this.xmlResponse == null)
			return null;
		final String RESULT = "Result";
		NodeList nl = this.xmlResponse.getElementsByTagName(RESULT);
		Element element;
		Contact r;
		for (int i = 0; i < nl.getLength(); i++)
		{
			element = (Element)nl.item(i);
			r = parseContact(element, true);
			if (r != null)
				if (r.m_key.serverId.compareTo(m_szLongId) == 0)
					return r;
		}
		return null;
	}

	/**
	 * Wraps one contact as
	 * <cmdId><Class>GAL</Class><LongId>id</LongId><Properties>...</Properties></cmdId>. cmdId is
	 * used verbatim as the element name and must be a valid tag; the server id is escaped.
	 */
	@Override
	public String GetXmlRecord(SyncRecord rec, String cmdId)
	{
		String xmlCommand = String.format("<%s>", cmdId);

		// Class
		final String CLASS = "Class";
		xmlCommand += "<" + CLASS + ">";
		xmlCommand += "GAL";
		xmlCommand += "</" + CLASS + ">";

		// LongId
		final String LONG_ID = "LongId";
		xmlCommand += "<" + LONG_ID + ">";
		xmlCommand += StringUtils.escapeXml(rec.m_key.serverId);					// Server ID
		xmlCommand += "</" + LONG_ID + ">";

		// Properties
		final String PROPERTIES = "Properties";
		xmlCommand += "<" + PROPERTIES + ">";

		xmlCommand += buildPropertiesXml(((Contact)rec));

		xmlCommand += "</" + PROPERTIES + ">";
		xmlCommand += String.format("</%s>", cmdId);
		return xmlCommand;
	}

	/**
	 * Builds the id filter for paged directory searches; empty or null text yields an empty
	 * string, meaning no filter. Otherwise true gives
	 * <LessThan><ServerId><Value>text</Value></ServerId></LessThan> and false the GreaterThan
	 * form. Opening and closing tags come from the same flag, so they match.
	 */
	protected String GetXmlSearch( String szSearchText, boolean bLessThan)
	{
		String xmlCommand = "";
	
		if (!StringUtils.isEmpty( szSearchText))
		{
			xmlCommand += String.format( "<%s>", bLessThan ? "LessThan" : "GreaterThan");

			xmlCommand += "<ServerId>";
			xmlCommand += "<Value>";
			xmlCommand += StringUtils.escapeXml(szSearchText);
			xmlCommand += "</Value>";
			xmlCommand += "</ServerId>";
			xmlCommand += String.format( "</%s>", !bLessThan ? "GreaterThan" : "LessThan");
		}
		return xmlCommand;
	}

	/**
	 * Stores the direction in m_bLessThan and asks for rows skippos through skippos +
	 * m_nWindowSize - 1, inclusive. For example, skippos 100 with a window of 50 requests rows 100
	 * to 149. An empty longid posts the range with no filter.
	 */
	public void PostSearch(String szUrl, int skippos, String longid, boolean lessthan)
	{
		m_bLessThan = lessthan;
		String xmlCommand = SearchStream(GetXmlSearch(longid, lessthan), skippos, skippos + m_nWindowSize - 1);
		PostSearchRequest(szUrl, xmlCommand);
	}

	/**
	 * Processes the latest reply in xmlTemporary, while xmlResponse still holds the earlier one
	 * and serves as the duplicate filter. When xmlTemporary is null nothing changes, not even the
	 * counters.
	 */
	@Override
	protected void ResponseInterpret()
	{
		if (xmlTemporary == null)
			return;

		final String STATUS = "Status";
		Element element = GetElement(xmlTemporary, STATUS);
		// A reply without Status counts as success, stored as the enum ordinal like any code read
		// from the reply.
		if (element != null)
			m_nStatus = GetElementInteger(element, 0);
		else
			m_nStatus = StatusCode.SUCCESS.ordinal();
		// Counters restart for each reply, so m_nIndex and m_nFetchCount describe only this reply.
		m_nIndex = 0;
		m_nFetchCount = 0;
		Element root;
		final String RESPONSE = "Response";
		if (this.xmlResponse != null)
			root = GetElement(this.xmlResponse, RESPONSE);
		else
			root = null;
		final String RESULT = "Result";
		NodeList nl = this.xmlTemporary.getElementsByTagName(RESULT);

		Contact r;
		for (int i = 0; i < nl.getLength(); i++)
		{
			element = (Element)nl.item(i);
			// Every result is parsed as a directory entry. Checking it against the earlier
			// response calls GetRecord, which parses that whole response again each time, so the
			// work grows with the product of both result counts.
			r = parseContact(element, true);
			// Only records not already present in the previous response are reported
			if (root == null || GetRecord(r.m_key.serverId) == null)
				TransactionRecord(r, SyncAction.SYNC_EXISTS);
			// Counted even when the record was not reported, so m_nFetchCount ends equal to the
			// number of Result elements, not the number of new records.
			m_nFetchCount++;
		}
		// Paging data comes from the new reply's Response/Store. GetRange turns Range into
		// m_SerachRange, and Total goes into m_nTotal; either keeps its previous value when
		// absent.
		root = GetElement(this.xmlTemporary, "Response");
		if (root != null)
		{
			final String STORE = "Store";
			element = GetElement(root, STORE);
			if (element != null)
			{
				final String RANGE = "Range";
				Element range = GetElement(element, RANGE);
				if (range != null)
					m_SerachRange = GetRange(GetElementValue(range));
				final String TOTAL = "Total";
				range = GetElement(element, TOTAL);
				if (range != null)
					m_nTotal = GetElementInteger(range, 0);
			}
		}
	}
	/**
	 * Maps a PhoneType ordinal to the element name FetchWrite writes, and phones, emails and IM
	 * addresses share this one table. Types with no counterpart (video, voice, modem, ISDN, PCS)
	 * and unknown ordinals return null, which callers treat as skip.
	 */
	public String getPhoneTagName(int type){
		if(type == PhoneType.ASSISTANT_PHONETYPE.ordinal()){
			return "AssistantPhoneNumber";
		}
		if(type == PhoneType.HOME_PHONETYPE.ordinal()){
			return "HomePhoneNumber";
		}
		if(type == PhoneType.HOME_PHONETYPE2.ordinal()){
			return "Home2PhoneNumber";
		}
		if(type == PhoneType.EMAIL_ADDRESS.ordinal()){
			return "Email1Address";
		}
		if(type == PhoneType.EMAIL_ADDRESS2.ordinal()){
			return "Email2Address";
		}
		if(type == PhoneType.EMAIL_ADDRESS3.ordinal()){
			return "Email3Address";
		}
		if(type == PhoneType.COMPANY_PHONETYPE.ordinal()){
			return "CompanyMainPhone";
		}
		if(type == PhoneType.WORK_PHONETYPE.ordinal()){
			return "BusinessPhoneNumber";
		}
		if(type == PhoneType.WORK_PHONETYPE2.ordinal()){
			return "Business2PhoneNumber";
		}
		// The plain fax type maps to the home fax tag; work fax has its own tag below.
		if(type == PhoneType.FAX_PHONETYPE.ordinal()){
			return "HomeFaxNumber";
		}
		if(type == PhoneType.WORKFAX_PHONETYPE.ordinal()){
			return "BusinessFaxNumber";
		}
		if(type == PhoneType.CELL_PHONETYPE.ordinal()){
			return "MobilePhoneNumber";
		}
		if(type == PhoneType.VIDEO_PHONETYPE.ordinal()){
			return null;
		}
		if(type == PhoneType.PAGER_PHONETYPE.ordinal()){
			return "PagerNumber";
		}
		if(type == PhoneType.RADIO_PHONETYPE.ordinal()){
			return "RadioPhoneNumber";
		}
		if(type == PhoneType.CAR_PHONETYPE.ordinal()){
			return "CarPhoneNumber";
		}
		if(type == PhoneType.VOICE_PHONETYPE.ordinal() || type == PhoneType.MODEM_PHONETYPE.ordinal()
				|| type == PhoneType.ISDN_PHONETYPE.ordinal() || type == PhoneType.PCS_PHONETYPE.ordinal()){
			return null;
		}
		if(type == PhoneType.IM_ADDRESS.ordinal()){
			return "IMAddress";
		}
		if(type == PhoneType.IM_ADDRESS2.ordinal()){
			return "IMAddress2";
		}
		if(type == PhoneType.IM_ADDRESS3.ordinal()){
			return "IMAddress3";
		}
		return null;

	}

	/**
	 * Narrower table used by buildPropertiesXml: the three email ordinals and the cell phone. Cell
	 * maps to MobilePhone, which differs from getPhoneTagName's MobilePhoneNumber; everything else
	 * returns null.
	 */
	public String getEmailTagName(int type){
		if(type == PhoneType.EMAIL_ADDRESS.ordinal()){
			return "Email1Address";
		}
		if(type == PhoneType.EMAIL_ADDRESS2.ordinal()){
			return "Email2Address";
		}
		if(type == PhoneType.EMAIL_ADDRESS3.ordinal()){
			return "Email3Address";
		}
		if(type == PhoneType.CELL_PHONETYPE.ordinal()){
			return "MobilePhone";
		}
		return null;

	}


	/**
	 * Wraps value in the element for the chosen field through GetElementString. FREETEXT, HASHTAG,
	 * TOPLIST and NEWEST have no case and fall to default, so they search as FreeText.
	 */
	protected String buildSearchClause(String value, boolean max, SearchField type){
		String xmlCommand = "";
		switch(type){
			case DISPLAYNAME:
				xmlCommand += GetElementString("DisplayName", value);
				break;
			case PHONE:
				xmlCommand += GetElementString("Phone", value);
				break;
			case OFFICE:
				xmlCommand += GetElementString("Office", value);
				break;
			case TITLE:
				xmlCommand += GetElementString("Title", value);
				break;
			case COMPANY:
				xmlCommand += GetElementString("Company", value);
				break;
			case ALIAS:
				xmlCommand += GetElementString("Alias", value);
				break;
			case FIRSTNAME:
				xmlCommand += GetElementString("FirstName", value);
				break;
			case LASTNAME:
				xmlCommand += GetElementString("LastName", value);
				break;
			case HOMEPHONE:
				xmlCommand += GetElementString("HomePhone", value);
				break;
			case MOBILEPHONE:
				xmlCommand += GetElementString("MobilePhone", value);
				break;
			case EMAILADDRESS:
				xmlCommand += GetElementString("EmailAddress", value);
				break;
			default:
				xmlCommand += GetElementString("FreeText", value);
				break;
		}
		return xmlCommand;
	}

	/**
	 * Same paging as PostSearch, but the filter is one field's clause instead of the server id;
	 * lessthan is still stored in m_bLessThan.
	 */
	public void postSearchByField(String szUrl, int skippos, String szValue, boolean lessthan, SearchField type){
		m_bLessThan = lessthan;
		String xmlCommand = SearchStream(buildSearchClause(szValue, lessthan, type), skippos, skippos + m_nWindowSize - 1);
		PostSearchRequest(szUrl, xmlCommand);
	}

	/**
	 * Emits five elements for a home, work or other address, chosen by comparing type with
	 * PhoneType ordinals; any other type yields an empty string. Unlike the contact fields, all
	 * five are written without any emptiness check.
	 */
	public String buildAddressXml(PostalAddress contact)
	{
		String xmlCommand = "";
		if(contact.type ==  PhoneType.HOME_ADRTYPE.ordinal()){
			// Home City
			xmlCommand += "<HomeAddressCity>";
			xmlCommand += StringUtils.escapeXml(contact.city);
			xmlCommand += "</HomeAddressCity>";

			// Home Street
			xmlCommand += "<HomeAddressStreet>";
			xmlCommand += StringUtils.escapeXml(contact.street);
			xmlCommand += "</HomeAddressStreet>";

			// Home State
			xmlCommand += "<HomeAddressState>";
			xmlCommand += StringUtils.escapeXml(contact.state);
			xmlCommand += "</HomeAddressState>";

			// Home Postal Code
			xmlCommand += "<HomeAddressPostalCode>";
			xmlCommand += StringUtils.escapeXml(contact.postalCode);
			xmlCommand += "</HomeAddressPostalCode>";

			// Home Country
			xmlCommand += "<HomeAddressCountry>";
			xmlCommand += StringUtils.escapeXml(contact.country);
			xmlCommand += "</HomeAddressCountry>";

		}
		else if(contact.type ==  PhoneType.WORK_ADRTYPE.ordinal()){
			// Business City
			xmlCommand += "<BusinessAddressCity>";
			xmlCommand += StringUtils.escapeXml(contact.city);
			xmlCommand += "</BusinessAddressCity>";

			// Business Street
			xmlCommand += "<BusinessStreet>";
			xmlCommand += StringUtils.escapeXml(contact.street);
			xmlCommand += "</BusinessStreet>";

			// Business State
			xmlCommand += "<BusinessState>";
			xmlCommand += StringUtils.escapeXml(contact.state);
			xmlCommand += "</BusinessState>";

			// Business Postal Code
			xmlCommand += "<BusinessPostalCode>";
			xmlCommand += StringUtils.escapeXml(contact.postalCode);
			xmlCommand += "</BusinessPostalCode>";

			// Business Country
			xmlCommand += "<BusinessAddressCountry>";
			xmlCommand += StringUtils.escapeXml(contact.country);
			xmlCommand += "</BusinessAddressCountry>";
		}else if(contact.type ==  PhoneType.ETC_ADRTYPE.ordinal()){
			// other City
			xmlCommand += "<OtherAddressCity>";
			xmlCommand += StringUtils.escapeXml(contact.city);
			xmlCommand += "</OtherAddressCity>";

			// other Street
			xmlCommand += "<OtherAddressStreet>";
			xmlCommand += StringUtils.escapeXml(contact.street);
			xmlCommand += "</OtherAddressStreet>";

			// other State
			xmlCommand += "<OtherAddressState>";
			xmlCommand += StringUtils.escapeXml(contact.state);
			xmlCommand += "</OtherAddressState>";

			// other Postal Code
			xmlCommand += "<OtherAddressPostalCode>";
			xmlCommand += StringUtils.escapeXml(contact.postalCode);
			xmlCommand += "</OtherAddressPostalCode>";

			// other Country
			xmlCommand += "<OtherAddressCountry>";
			xmlCommand += StringUtils.escapeXml(contact.country);
			xmlCommand += "</OtherAddressCountry>";
		}

		return xmlCommand;
	}
	
}
