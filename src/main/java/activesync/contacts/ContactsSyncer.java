/*
 * Turns the server's XML sync responses into Contact records and turns Contact records back into
 * XML fragments, on top of the RestSyncClient base. Reading runs ResponseInterpret, then
 * ResponseRecords for each Collection element, then GetRecord(Element) for each Add element.
 * GetRecord(Element) fills the record through parseAddresses and parsePhoneNumbers, and
 * matchesAlphabetGroup decides whether the record goes on to TransactionRecord. Writing runs
 * FetchWrite, which uses phoneTypeTag and addressXml, and their tag names mirror the ones the
 * parsers read, so a record can be written and read back. It shares inherited state with the base
 * class: xmlResponse, m_nIndex, m_nStatus, m_szCollectionId and the restRequests queue.
 */
package activesync.contacts;

import android.os.Handler;

import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Uses the inherited response document and fields of RestSyncClient, so the parse methods only
 * work after the base class has loaded xmlResponse.
 */
public class ContactsSyncer extends RestSyncClient {
	/**
	 * Constant order matters because the code stores ordinals rather than constants: NONE is 0 and
	 * SUCCESS is 1, so ResponseInterpret writes 1 into m_nStatus when no Status element is
	 * present. Adding a constant before SUCCESS would change that stored number.
	 */
	enum SyncStatus {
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
	/**
	 * Builds a syncer with no Handler by passing null to the one-argument constructor.
	 */
	public ContactsSyncer()
	{
		this(null);
	}
	public ContactsSyncer(Handler handler)
	{
		super(handler);
		// Sets the inherited class string to "Contacts" for this syncer; every instance gets the
		// same value.
		m_szClass = "Contacts";
	}
	/**
	 * Reads one Collection element, updating the sync key and collection id, then hands every
	 * added contact that matches the alphabet group index to TransactionRecord as SYNC_EXISTS. An
	 * index of 0 lets every record through.
	 */
	private void ResponseRecords(Element element, int index)
	{
		Element subElement;
		Contact record;
		// With no element or no restHander, the method returns before touching any state, so the
		// sync key and collection id stay as they were.
		if (element == null  || restHander == null)
			return;

		// The sync key and collection id are stored before the Add items are processed, so each
		// TransactionRecord call already sees this collection's values.
		subElement = GetElement(element, "SyncKey");
		if (subElement != null)
			SyncKeyElement(GetElementValue(subElement));
		subElement = GetElement(element, "CollectionId");
		if (subElement != null)
			m_szCollectionId = GetElementValue(subElement);
		//added entries in the collection are represented by the <Add> element
		NodeList itemList = element.getElementsByTagName("Add");
		// getElementsByTagName searches all descendants of the collection, so Add elements at any
		// depth below it are picked up, in document order.
		for (int i = 0; i< itemList.getLength(); i++) {
			record = (Contact)GetRecord((Element)itemList.item(i));
			// Records outside the requested group are parsed anyway but dropped here, so they
			// never reach TransactionRecord.
			if (matchesAlphabetGroup(record, index))
				TransactionRecord(record, SyncAction.SYNC_EXISTS);
		}
	}

    /**
     * Builds up to three PostalAddress entries, home, business and other, from flat tags under
     * ApplicationData. An address object is created only when the first of its five tags is
     * present, so a group with no tags adds nothing. For example, a business group with only
     * BusinessPostalCode adds one address with just postalCode set and type
     * WORK_ADRTYPE.ordinal().
     */
    private void parseAddresses(Element element, Contact record) {

        // One local is reused for all three groups; it is set back to null between groups so each
        // group starts a fresh object.
        PostalAddress address = null;
        Element el = GetElement(element, "HomeAddressCity");
        if (el != null) {
            address = new PostalAddress();
            address.city = addressValue(el);
        }

        el = GetElement(element, "HomeAddressStreet");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.street= addressValue(el);
        }

        el = GetElement(element, "HomeAddressState");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.state = addressValue(el);
        }

        el = GetElement(element, "HomeAddressPostalCode");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.postalCode = addressValue(el);
        }

        el = GetElement(element, "HomeAddressCountry");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.country = addressValue(el);
        }

        // The type is set only after all five fields are read, and only on a non-null address. The
        // type is what addressXml later uses to choose the tag family.
        if (address!=null) {
            address.type = PhoneType.HOME_ADRTYPE.ordinal();
            record.addresses.add(address);
        }

        // Reset so the business group cannot add fields to the home address object that was
        // already added to the list.
        address = null;
        el = GetElement(element, "BusinessAddressCity");
        if (el != null) {
            address = new PostalAddress();
            address.city = addressValue(el);
        }

        // The business street, state and postal code tags have no "Address" in their names, unlike
        // city and country. They match the names addressXml writes, so changing either side breaks
        // the round trip.
        el = GetElement(element, "BusinessStreet");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.street = addressValue(el);
        }

        el = GetElement(element, "BusinessState");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.state = addressValue(el);
        }

        el = GetElement(element, "BusinessPostalCode");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.postalCode = addressValue(el);
        }

        el = GetElement(element, "BusinessAddressCountry");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.country = addressValue(el);
        }

        if (address!=null) {
            address.type = PhoneType.WORK_ADRTYPE.ordinal();
            record.addresses.add(address);
        }

        address = null;
        el = GetElement(element, "OtherAddressCity");
        if (el != null) {
            address = new PostalAddress();
            address.city = addressValue(el);
        }

        el = GetElement(element, "OtherAddressStreet");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.street = addressValue(el);
        }

        el = GetElement(element, "OtherAddressState");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.state = addressValue(el);
        }

        el = GetElement(element, "OtherAddressPostalCode");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.postalCode = addressValue(el);
        }

        el = GetElement(element, "OtherAddressCountry");
        if (el != null) {
            if (address==null)
                address = new PostalAddress();
            address.country = addressValue(el);
        }

        if (address!=null) {
            address.type = PhoneType.ETC_ADRTYPE.ordinal();
            record.addresses.add(address);
        }
    }
    /**
     * addressXml writes every tag of an address, empty ones too, and an empty element has no
     * text: it reads back as "".
     */
    private String addressValue(Element el) {
        // Non-null text is unescaped to pair with the escapeXml that addressXml applies to every
        // address field.
        String value = GetElementValue(el);
        return value == null ? "" : StringUtils.unescapeXml(value);
    }

    /**
     * Appends one PhoneEntry for each known tag that is present, in the fixed order of the checks
     * here, not the document's order. Email and IM tags go to record.emails and every other tag
     * goes to record.phones. The PhoneType given to each tag is the reverse of phoneTypeTag, so
     * FetchWrite writes back under the same tag name.
     */
    private void parsePhoneNumbers(Element element, Contact record) {
        Element phone = GetElement(element, "AssistantPhoneNumber");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.ASSISTANT_PHONETYPE,value));
        }

        phone = GetElement(element, "HomePhoneNumber");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.HOME_PHONETYPE,value));
        }

        phone = GetElement(element, "Home2PhoneNumber");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.HOME_PHONETYPE2,value));
        }

        // Email entries go into the emails list, not the phones list, so FetchWrite later writes
        // them in the email loop with its own fallback tag.
        Element email = GetElement(element, "Email1Address");
        if(email != null) {
            String value = GetElementValue(email);
            record.emails.add(createValue(PhoneType.EMAIL_ADDRESS,value));
        }

        email = GetElement(element, "Email2Address");
        if(email != null) {
            String value = GetElementValue(email);
            record.emails.add(createValue(PhoneType.EMAIL_ADDRESS2,value));
        }

        email = GetElement(element, "Email3Address");
        if(email != null) {
            String value = GetElementValue(email);
            record.emails.add(createValue(PhoneType.EMAIL_ADDRESS3,value));
        }

        phone = GetElement(element, "BusinessPhoneNumber");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.WORK_PHONETYPE,value));
        }

        phone = GetElement(element, "Business2PhoneNumber");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.WORK_PHONETYPE2,value));
        }

        phone = GetElement(element, "HomeFaxNumber");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.FAX_PHONETYPE,value));
        }

        phone = GetElement(element, "BusinessFaxNumber");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.WORKFAX_PHONETYPE,value));
        }

        phone = GetElement(element, "MobilePhoneNumber");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.CELL_PHONETYPE,value));
        }

        phone = GetElement(element, "PagerNumber");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.PAGER_PHONETYPE,value));
        }

        phone = GetElement(element, "RadioPhoneNumber");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.RADIO_PHONETYPE,value));
        }

        phone = GetElement(element, "CarPhoneNumber");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.CAR_PHONETYPE,value));
        }

        // IM addresses are also kept in the emails list, so FetchWrite writes them after the phone
        // tags, mixed in with the emails.
        Element imPhone = GetElement(element, "IMAddress");
        if(imPhone != null) {
            String value = GetElementValue(imPhone);
            record.emails.add(createValue(PhoneType.IM_ADDRESS,value));
        }

        imPhone = GetElement(element, "IMAddress2");
        if(imPhone != null) {
            String value = GetElementValue(imPhone);
            record.emails.add(createValue(PhoneType.IM_ADDRESS2,value));
        }

        imPhone = GetElement(element, "IMAddress3");
        if(imPhone != null) {
            String value = GetElementValue(imPhone);
            record.emails.add(createValue(PhoneType.IM_ADDRESS3,value));
        }

        // CompanyMainPhone becomes a phone entry here; GetRecord also looks this tag up again
        // later but stores nothing from it.
        phone = GetElement(element, "CompanyMainPhone");
        if(phone != null) {
            String value = GetElementValue(phone);
            record.phones.add(createValue(PhoneType.COMPANY_PHONETYPE,value));
        }
    }

    // Filters records by the initial Hangul consonant (1-14), Latin letter (15), digit (16) or non-Hangul (17) of the file-as name
    private boolean matchesAlphabetGroup(Contact record, int i) {
		// Index 0 means no filter, and any index not handled by the switch also returns true
		// through the default branch.
		if (i==0)
	   		return true;

	   	// fullName holds the FileAs text, or the name fallback set in GetRecord, so the
	   	// groups are chosen by that string.
	   	String inputString = record.fullName;
	   	// For a non-empty string, compareTo against a one-character string comes down to comparing
	   	// first characters. When the first characters are equal, the longer string compares
	   	// greater or equal. So each case 1 to 13 accepts exactly the first characters from its
	   	// lower bound up to, but not including, its upper bound, and the next case's lower bound
	   	// is that upper bound.
	   	char[] chk=inputString.toCharArray();

		switch(i) {

		// Each numbered case tests the same half-open range on the first character, and a string
		// outside the range returns false. Together cases 1 to 13 tile their bounds with no gaps
		// or overlaps.
		case 1:
			if (inputString.compareTo("\u3131")<0 || inputString.compareTo("\u3134")>=0)
				return false;
			break;
		case 2:
			if (inputString.compareTo("\u3134")<0 || inputString.compareTo("\u3137")>=0)
				return false;
			break;
		case 3:
			if (inputString.compareTo("\u3137")<0 || inputString.compareTo("\u3139")>=0)
				return false;
			break;
		case 4:
			if (inputString.compareTo("\u3139")<0 || inputString.compareTo("\u3141")>=0)
				return false;
			break;
		case 5:
			if (inputString.compareTo("\u3141")<0 || inputString.compareTo("\u3142")>=0)
				return false;
			break;
		case 6:
			if (inputString.compareTo("\u3142")<0 || inputString.compareTo("\u3145")>=0)
				return false;
			break;
		case 7:
			if (inputString.compareTo("\u3145")<0 || inputString.compareTo("\u3147")>=0)
				return false;
			break;
		case 8:
			if (inputString.compareTo("\u3147")<0 || inputString.compareTo("\u3148")>=0)
				return false;
			break;
		case 9:
			if (inputString.compareTo("\u3148")<0 || inputString.compareTo("\u314A")>=0)
				return false;
			break;
		case 10:
			if (inputString.compareTo("\u314A")<0 || inputString.compareTo("\u314B")>=0)
				return false;
			break;
		case 11:
			if (inputString.compareTo("\u314B")<0 || inputString.compareTo("\u314C")>=0)
				return false;
			break;
		case 12:
			if (inputString.compareTo("\u314C")<0 || inputString.compareTo("\u314D")>=0)
				return false;
			break;
		case 13:
			if (inputString.compareTo("\u314D")<0 || inputString.compareTo("\u314E")>=0)
				return false;
			break;
		case 14:
			// Any string beginning with the upper bound character compares greater than or equal
			// to it, so the startsWith test lets it back in. That makes this range inclusive at
			// the top, unlike cases 1 to 13.
			if ((inputString.compareTo("\u314E")<0 || inputString.compareTo("\uD79D")>=0) && !inputString.startsWith("\uD79D"))
				return false;
			break;
		case 15:
			// Checks only the first character, by char value from 'A' to 'z' inclusive; the rest
			// of the name is not examined.
			if (chk[0]<'A'||chk[0]>'z')
				return false;
			break;
		case 16:
			if (chk[0]<'0'||chk[0]>'9')
				return false;
			break;
		case 17:
			// The reverse of cases 1 to 14 taken together: it rejects any first character from the
			// case 1 lower bound through the case 14 upper bound inclusive, so letters and digits
			// also fall in this group.
			if ((inputString.compareTo("\u3131")>=0 && inputString.compareTo("\uD79D")<0) || inputString.startsWith("\uD79D"))
				return false;
			break;
		// Indexes above 17 or below 0 filter nothing.
		default:
			break;
		}
		return true;
	}

    /**
     * Builds the ApplicationData body for one contact by appending only the fields that are set,
     * in a fixed tag order. Company, department, title, job title and every address field pass
     * through escapeXml. Names, web page, picture, relation id, phone values and note are appended
     * as they are.
     */
    @Override
	public String FetchWrite(SyncRecord syncRecord) {
        StringBuilder sb = new StringBuilder(1024);
        Contact record = (Contact)syncRecord;

        if (!StringUtils.isEmpty(record.fullName)) {
            sb.append("<FileAs>");
            sb.append(record.fullName);
            sb.append("</FileAs>");
        }
        if (!StringUtils.isEmpty(record.firstName)) {
            sb.append("<FirstName>");
            sb.append(record.firstName);
            sb.append("</FirstName>");
        }
        if (!StringUtils.isEmpty(record.middleName)) {
            sb.append("<MiddleName>");
            sb.append(record.middleName);
            sb.append("</MiddleName>");
        }
        if (!StringUtils.isEmpty(record.lastName)) {
            sb.append("<LastName>");
            sb.append(record.lastName);
            sb.append("</LastName>");
        }
        // The birthday is skipped when it is null or is the same object as DateUtil.EMPTY_DATE. It
        // is written in the same pattern GetRecord uses to parse Birthday, so the value reads back
        // with that format.
        if (!(record.birthday == null || record.birthday == DateUtil.EMPTY_DATE)) {
            sb.append("<Birthday>");
            sb.append(GetDateTimeString(record.birthday, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            sb.append("</Birthday>");
        }
        if (!StringUtils.isEmpty(record.company)) {
            sb.append("<CompanyName>");
            sb.append(StringUtils.escapeXml(record.company));
            sb.append("</CompanyName>");
        }
        if (!StringUtils.isEmpty(record.department)) {
            sb.append("<Department>");
            sb.append(StringUtils.escapeXml(record.department));
            sb.append("</Department>");
        }
        if (!StringUtils.isEmpty(record.title)) {
            sb.append("<Title>");
            sb.append(StringUtils.escapeXml(record.title));
            sb.append("</Title>");
        }
        if (!StringUtils.isEmpty(record.jobTitle)) {
            sb.append("<JobTitle>");
            sb.append(StringUtils.escapeXml(record.jobTitle));
            sb.append("</JobTitle>");
        }
        if (!StringUtils.isEmpty(record.webPage)) {
            sb.append("<WebPage>");
            sb.append(record.webPage);
            sb.append("</WebPage>");
        }
        if (!StringUtils.isEmpty(record.photo)) {
            sb.append("<Picture>");
            sb.append(record.photo);
            sb.append("</Picture>");
        }
        if (!StringUtils.isEmpty(record.relationId)) {
            sb.append("<RelationId>");
            sb.append(record.relationId);
            sb.append("</RelationId>");
        }
        // Status and CountryCode are written only when positive, so 0 or a negative value leaves
        // the tag out entirely.
        if (record.status>0) {
            sb.append("<Status>");
            sb.append(String.format("%d",record.status));
            sb.append("</Status>");
        }
        if (record.countryCode>0) {
            sb.append("<CountryCode>");
            sb.append(String.format("%d",record.countryCode));
            sb.append("</CountryCode>");
        }
        // Each phone entry is written under the tag phoneTypeTag gives for its type. Types without
        // a tag fall back to MobilePhoneNumber, so an entry of VIDEO_PHONETYPE with value 123 is
        // written as MobilePhoneNumber holding 123.
        for(int i = 0; i < record.phones.size(); i++) {
            String type = phoneTypeTag(record.phones.get(i).type);
            if (StringUtils.isEmpty(type))
                type = "MobilePhoneNumber";
            sb.append(String.format("<%s>",type));
            sb.append(record.phones.get(i).value);
            sb.append(String.format("</%s>",type));
        }
        // The emails list also holds IM entries, which phoneTypeTag maps to the IMAddress tags.
        // Only types with no tag fall back to Email1Address.
        for(int i = 0; i < record.emails.size(); i++) {
            String type = phoneTypeTag(record.emails.get(i).type);
            if (StringUtils.isEmpty(type))
                type = "Email1Address";
            sb.append(String.format("<%s>",type));
            sb.append(record.emails.get(i).value);
            sb.append(String.format("</%s>",type));
        }
        // Each address is written as its full block of five tags chosen by its type; an address of
        // any other type adds nothing.
        for(int i = 0; i < record.addresses.size(); i++) {
            sb.append(addressXml(record.addresses.get(i)));
        }
        if (!StringUtils.isEmpty(record.note)) {
            sb.append("<Note>");
            sb.append(record.note);
            sb.append("</Note>");
        }
		return sb.toString();
	}

	/**
	 * Finds the added record whose server id equals szServerId, searching every Add element in the
	 * whole response. Each candidate is fully parsed before its key is compared. The first match
	 * is returned, and null is returned when nothing matches or no response is loaded.
	 */
	@Override
	public SyncRecord GetRecord(String szServerId) {
		Element element;
		NodeList itemList;
		Contact record = null;
		Contact temp = null;

		if(xmlResponse == null)
			return null;

		// This search covers the whole response document, not just one Collection, so it finds
		// records from any collection in the response.
		itemList = xmlResponse.getElementsByTagName("Add");
		for (int i = 0; i< itemList.getLength(); i++) {
			element = (Element)itemList.item(i);
			temp = (Contact)GetRecord(element);
			if(temp != null) {
				// Records are matched on exact string equality of the server id.
				if (temp.m_key.serverId.compareTo(szServerId)==0) {
					record = temp;
					break;
				}
			}
		}
		return record;
	}

    /**
     * Creates a Contact whose key comes from GetSyncKey and whose fields come from the
     * ApplicationData child. Without ApplicationData the record holds only its key and keeps its
     * default fullName.
     */
    @Override
    protected SyncRecord GetRecord(Element element) {
        Contact record = new Contact();
        record.m_key = GetSyncKey(element);

        // All field tags are looked up under ApplicationData, never on the Add element itself.
        Element el = GetElement(element, "ApplicationData");
        if (el != null) {
            Element subEL = GetElement(el, "FileAs");
            if (subEL != null)
                record.fullName = GetElementValue(subEL);

            subEL = GetElement(el, "LastName");
            if (subEL != null)
                record.lastName = GetElementValue(subEL);
            subEL = GetElement(el, "FirstName");
            if (subEL != null)
                record.firstName = GetElementValue(subEL);

            subEL = GetElement(el, "MiddleName");
            if (subEL != null)
                record.middleName = GetElementValue(subEL);

            // Anniversary uses a compact pattern without separators or milliseconds, which differs
            // from the Birthday pattern below. Each tag has to be parsed with its own format.
            subEL = GetElement(el, "Anniversary");
            if (subEL != null)
                record.anniversary = GetDateTimeParser(GetElementValue(subEL), "yyyyMMdd'T'HHmmss'Z'");

            subEL = GetElement(el, "Spouse");
            if (subEL != null)
                record.spouse = GetElementValue(subEL);

            // This pattern matches the one FetchWrite uses to write Birthday, so a birthday
            // round-trips in the same form.
            subEL = GetElement(el, "Birthday");
            if (subEL != null)
                record.birthday = GetDateTimeParser(GetElementValue(subEL),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

            subEL = GetElement(el, "CompanyName");
            if (subEL != null)
                record.company = StringUtils.unescapeXml(GetElementValue(subEL));

            subEL = GetElement(el, "Department");
            if (subEL != null)
                record.department = StringUtils.unescapeXml(GetElementValue(subEL));

            subEL = GetElement(el, "Title");
            if (subEL != null)
                record.title = StringUtils.unescapeXml(GetElementValue(subEL));

            subEL = GetElement(el, "JobTitle");
            if (subEL != null)
                record.jobTitle = StringUtils.unescapeXml(GetElementValue(subEL));

            subEL = GetElement(el, "AssistantName");
            if (subEL != null)
                record.assistantName = GetElementValue(subEL);

            subEL = GetElement(el, "YomiFirstName");
            if (subEL != null)
                record.yomiFirstName = StringUtils.unescapeXml(GetElementValue(subEL));

            subEL = GetElement(el, "YomiLastName");
            if (subEL != null)
                record.yomiLastName = StringUtils.unescapeXml(GetElementValue(subEL));

            subEL = GetElement(el, "YomiCompanyName");
            if (subEL != null)
                record.yomiCompanyName = StringUtils.unescapeXml(GetElementValue(subEL));

            subEL = GetElement(el, "OfficeLocation");
            if (subEL != null)
                record.officeLocation = StringUtils.unescapeXml(GetElementValue(subEL));

            subEL = GetElement(el, "WebPage");
            if (subEL != null)
                record.webPage = GetElementValue(subEL);

            subEL = GetElement(el, "Note");
            if (subEL != null)
                record.note = GetElementValue(subEL);

            subEL = GetElement(el, "Picture");
            if (subEL != null)
                record.photo = GetElementValue(subEL);

            subEL = GetElement(el, "Note");
            if (subEL != null)
                record.note = GetElementValue(subEL);

            parseAddresses(el, record);
            parsePhoneNumbers(el, record);
            Element categories = GetElement(el, "Categories");
            Element children = GetElement(el, "Children");

            subEL = GetElement(el, "CustomerId");
            if (subEL != null)
                record.customerId = GetElementValue(subEL);

            subEL = GetElement(el, "GovermentId");
            if (subEL != null)
                record.governmentId = GetElementValue(subEL);

            subEL = GetElement(el, "ManagerName");
            if (subEL != null)
                record.managerName = GetElementValue(subEL);

            Element compPhone = GetElement(el, "CompanyMainPhone");
            subEL = GetElement(el, "AccountName");
            if (subEL != null)
                record.accountName = GetElementValue(subEL);

            subEL = GetElement(el, "NickName");
            if (subEL != null)
                record.nickName = GetElementValue(subEL);

            subEL = GetElement(el, "MMS");
            if (subEL != null)
                record.mms = GetElementValue(subEL);

            Element attrs = GetElement(el, "Attributes");
            Element groups = GetElement(el, "Groups");
            Element attGroups = GetElement(el, "AttributeGroups");
            Element messages = GetElement(el, "Messages");

            subEL = GetElement(el, "RelationId");
            if (subEL != null)
                record.relationId = GetElementValue(subEL);

            // Privilege, Status and ImageSync are parsed only when their text is non-empty. A
            // non-numeric value makes Integer.parseInt throw NumberFormatException, which ends
            // parsing of the whole record.
            subEL = GetElement(el, "Privilege");
            if (subEL != null && !StringUtils.isEmpty(GetElementValue(subEL)))
                record.privilege = Integer.parseInt(GetElementValue(subEL));

            subEL = GetElement(el, "Status");
            if (subEL != null && !StringUtils.isEmpty(GetElementValue(subEL)))
                record.status = Integer.parseInt(GetElementValue(subEL));

            subEL = GetElement(el, "ImageSync");
            if (subEL != null && !StringUtils.isEmpty(GetElementValue(subEL)))
                record.imageSync = Integer.parseInt(GetElementValue(subEL));

            // This fallback must run after FileAs, LastName and FirstName are read, because
            // matchesAlphabetGroup groups the record by fullName. The two parts are joined with no
            // separator, so lastName "Lee" and firstName "Ann" give "LeeAnn", and a missing part
            // counts as empty.
            if (StringUtils.isEmpty(record.fullName))
                record.fullName = (record.lastName != null ? record.lastName : "")
                        + (record.firstName != null ? record.firstName : "");

            subEL = GetElement(el, "RecordSyncKey");
            if (subEL != null)
                record.szRecordSyncID = GetElementValue(subEL);
        }
        return record;
    }

    /**
     * Reads the top-level sync key and status, then processes every Collection element with the
     * current m_nIndex as the alphabet group filter. With no response loaded it returns at once
     * and leaves m_nStatus unchanged.
     */
    @Override
    protected void ResponseInterpret() {
		Element sync, element;
		NodeList itemList;
		Element subElement;

		if(xmlResponse == null)
			return;
		subElement = GetElement(xmlResponse, "SyncKey");
		if (subElement != null)
			SyncKeyElement(GetElementValue(subElement));

		// A Status element sets m_nStatus from its integer value. When the element is absent, the
		// response counts as success and m_nStatus is set to SyncStatus.SUCCESS.ordinal(), which
		// is 1.
		element = GetElement(xmlResponse, "Status");
		if (element != null)
			m_nStatus = GetElementInteger(element, 0);
		else
			m_nStatus = SyncStatus.SUCCESS.ordinal();
		// Each collection is handled in document order, and each one can overwrite the sync key
		// and m_szCollectionId set by the one before it.
		itemList = xmlResponse.getElementsByTagName("Collection");		//sync
		for (int i = 0; i < itemList.getLength(); i++) {
			sync = (Element)itemList.item(i);
			ResponseRecords(sync, m_nIndex);
		}
	}

    /**
     * Queues a contact for creation on the server and sends it as a POST to the RegisterMember
     * URL. The body is built by GetXmlInsert and wrapped by RestStream. The method returns true
     * for every call, so the return value says nothing about whether the request succeeded.
     */
    public boolean registerRecord(Contact record){
        // A record without a parent id is given a new UID from GetNewUID before it is sent; an
        // existing parent id is kept.
        if (StringUtils.isEmpty(record.m_key.parentId)) {
            record.m_key.parentId = GetNewUID();
        }

        record.nSyncType = SyncAction.SYNC_CREATE;
        // The record is marked SYNC_CREATE and added to restRequests before RequestRecord runs, so
        // the queued entry already exists when the request is issued.
        restRequests.add(record);
        RequestRecord(GetConnectUrl("RegisterMember"), "POST", RestStream(GetXmlInsert(record)), SyncAction.SYNC_CREATE);
        return true;
    }
    /**
     * Maps a stored PhoneType ordinal to its XML tag name, the reverse of the mapping in
     * parsePhoneNumbers. It returns null for the video, voice, modem, ISDN and PCS types and for
     * any value not listed; FetchWrite replaces that null with its fallback tag.
     */
    public String phoneTypeTag(int type) {
        String tag=null;
        if (type == PhoneType.ASSISTANT_PHONETYPE.ordinal())
            tag = "AssistantPhoneNumber";
        else if (type == PhoneType.HOME_PHONETYPE.ordinal())
            tag = "HomePhoneNumber";
        else if (type == PhoneType.HOME_PHONETYPE2.ordinal())
            tag = "Home2PhoneNumber";
        else if (type == PhoneType.EMAIL_ADDRESS.ordinal())
            tag = "Email1Address";
        else if (type == PhoneType.EMAIL_ADDRESS2.ordinal())
            tag = "Email2Address";
        else if (type == PhoneType.EMAIL_ADDRESS3.ordinal())
            tag = "Email3Address";
        else if (type == PhoneType.COMPANY_PHONETYPE.ordinal())
            tag = "CompanyMainPhone";
        else if (type == PhoneType.WORK_PHONETYPE.ordinal())
            tag = "BusinessPhoneNumber";
        else if (type == PhoneType.WORK_PHONETYPE2.ordinal())
            tag = "Business2PhoneNumber";
        else if (type == PhoneType.FAX_PHONETYPE.ordinal())
            tag = "HomeFaxNumber";
        else if (type == PhoneType.WORKFAX_PHONETYPE.ordinal())
            tag = "BusinessFaxNumber";
        else if (type == PhoneType.CELL_PHONETYPE.ordinal())
            tag = "MobilePhoneNumber";
        else if (type == PhoneType.VIDEO_PHONETYPE.ordinal())
            tag = null;
        else if (type == PhoneType.PAGER_PHONETYPE.ordinal())
            tag = "PagerNumber";
        else if (type == PhoneType.RADIO_PHONETYPE.ordinal())
            tag = "RadioPhoneNumber";
        else if (type == PhoneType.CAR_PHONETYPE.ordinal())
            tag = "CarPhoneNumber";
        else if (type == PhoneType.VOICE_PHONETYPE.ordinal() ||
                type == PhoneType.MODEM_PHONETYPE.ordinal() ||
                type == PhoneType.ISDN_PHONETYPE.ordinal() ||
                type == PhoneType.PCS_PHONETYPE.ordinal()) {
            tag = null;
        } else if (type == PhoneType.IM_ADDRESS.ordinal())
            tag = "IMAddress";
        else if (type == PhoneType.IM_ADDRESS2.ordinal())
            tag = "IMAddress2";
        else if (type == PhoneType.IM_ADDRESS3.ordinal())
            tag = "IMAddress3";
        return tag;
    }

    /**
     * Stores the enum's ordinal, not the enum itself, which is why phoneTypeTag and addressXml
     * compare types against ordinal() values.
     */
    public PhoneEntry createValue(PhoneType typeValue, String value){
        PhoneEntry entry = new PhoneEntry();
        entry.type=typeValue.ordinal();
        entry.value=value;
        return entry;
    }

    /**
     * Writes one address as five tags whose family, Home, Business or Other, is chosen by its
     * type. Every tag is written even when its field is empty, and each field goes through
     * escapeXml. For an address type outside these three, it returns an empty string.
     */
    public String addressXml(PostalAddress address) {
        StringBuilder sb = new StringBuilder(1024);
        // Tag names here must match the ones parseAddresses reads, including the business tags
        // that have no "Address" in their names.
        if (address.type == PhoneType.HOME_ADRTYPE.ordinal()) {
            sb.append("<HomeAddressCity>");
            sb.append(StringUtils.escapeXml(address.city));
            sb.append("</HomeAddressCity>");
            sb.append("<HomeAddressStreet>");
            sb.append(StringUtils.escapeXml(address.street));
            sb.append("</HomeAddressStreet>");
            sb.append("<HomeAddressState>");
            sb.append(StringUtils.escapeXml(address.state));
            sb.append("</HomeAddressState>");
            sb.append("<HomeAddressPostalCode>");
            sb.append(StringUtils.escapeXml(address.postalCode));
            sb.append("</HomeAddressPostalCode>");
            sb.append("<HomeAddressCountry>");
            sb.append(StringUtils.escapeXml(address.country));
            sb.append("</HomeAddressCountry>");
        } else if (address.type == PhoneType.WORK_ADRTYPE.ordinal()) {
            sb.append("<BusinessAddressCity>");
            sb.append(StringUtils.escapeXml(address.city));
            sb.append("</BusinessAddressCity>");
            sb.append("<BusinessStreet>");
            sb.append(StringUtils.escapeXml(address.street));
            sb.append("</BusinessStreet>");
            sb.append("<BusinessState>");
            sb.append(StringUtils.escapeXml(address.state));
            sb.append("</BusinessState>");
            sb.append("<BusinessPostalCode>");
            sb.append(StringUtils.escapeXml(address.postalCode));
            sb.append("</BusinessPostalCode>");
            sb.append("<BusinessAddressCountry>");
            sb.append(StringUtils.escapeXml(address.country));
            sb.append("</BusinessAddressCountry>");
        } else if (address.type == PhoneType.ETC_ADRTYPE.ordinal()) {
            sb.append("<OtherAddressCity>");
            sb.append(StringUtils.escapeXml(address.city));
            sb.append("</OtherAddressCity>");
            sb.append("<OtherAddressStreet>");
            sb.append(StringUtils.escapeXml(address.street));
            sb.append("</OtherAddressStreet>");
            sb.append("<OtherAddressState>");
            sb.append(StringUtils.escapeXml(address.state));
            sb.append("</OtherAddressState>");
            sb.append("<OtherAddressPostalCode>");
            sb.append(StringUtils.escapeXml(address.postalCode));
            sb.append("</OtherAddressPostalCode>");
            sb.append("<OtherAddressCountry>");
            sb.append(StringUtils.escapeXml(address.country));
            sb.append("</OtherAddressCountry>");
        }
        return sb.toString();
    }
}
