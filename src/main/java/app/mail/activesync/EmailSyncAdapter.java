/*
 * Turns mail items from a sync server's XML replies into Message2 records, and turns those records
 * back into request XML. ResponseReader masks entities, parses the reply into xmlResponse and, for
 * record replies, hands it to ResponseInterpret. ResponseInterpret reads the sync key and status,
 * then sends each Result element through ResponseRecords, GetRecord(Element) and
 * TransactionRecord. GetRecord fills the message through small readers for bodies, attachments,
 * flags, tags, previews and meeting data. On the way out, FetchWrite and the Write helpers
 * serialize a message, and the update and delete paths queue records in restRequests, wrap command
 * XML in a Sync envelope through RestStream and post it to the "Sync" URL. The m_bMailConvert
 * flag, set in the constructor, must be the same when a reply is masked and when its text is
 * unmasked.
 */
package app.mail.activesync;

import android.os.Handler;
import android.util.Log;

import app.sync.contacts.SearchField;
import app.sync.contacts.SearchRequest;
import app.util.DateUtil;
import app.util.ExceptionMode;
import app.util.FolderKey;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EmailSyncAdapter extends SearchRequest {

    long m_nSerialId=0;
    Direction m_nRestAction=Direction.NONE;
    /**
     * Holds the time at which the adapter object was created.
     */
    Date m_dtRequest=new Date();

    /**
     * Undoes the masking that ResponseReader applies. The branch must follow the same
     * m_bMailConvert setting used when the response was parsed. With it set, "a !lt;b!gt;" becomes
     * "a <b>". Without it, already-decoded entities such as "&lt;" are turned into "<". Null and
     * empty strings are returned unchanged.
     */
    protected String ConvertHtmlToString(String szHtml)
    {
        String szConvertedHtml=szHtml;

        if(StringUtils.isEmpty(szConvertedHtml))
            return szConvertedHtml;
        else
        {
            if(m_bMailConvert)
            {
                // The markers are restored only where this method is called: in this class that is
                // the addresses passed to GetRecipinet and the subjects in GetRecord and GetFlag.
                // Any other text read from a masked reply keeps "!lt;" and "!gt;" as they stand.
                szConvertedHtml=szConvertedHtml.replace("!lt;", "<");
                szConvertedHtml=szConvertedHtml.replace("!gt;", ">");
            }
            else
            {
                szConvertedHtml=szConvertedHtml.replace("&lt;", "<");
                szConvertedHtml=szConvertedHtml.replace("&gt;", ">");
            }
        }

            return szConvertedHtml;
    }

    public EmailSyncAdapter()
    {
        // Runs the same setup as the Handler constructor, with a null handler.
        this(null);
    }

    public EmailSyncAdapter(Handler handler) {
        super(handler);

        // Sets a request size of 50 through the base class.
        SetRequestSize(50);
        // "Email" is written into the Class element of every Sync body built by RestStream,
        // GetChange and GetAfterChanges.
        m_szClass="Email";
        // With this set, ResponseReader masks "&lt;" and "&gt;" before parsing and
        // ConvertHtmlToString takes the masked branch. The two settings must stay the same or the
        // text will not come back correctly.
        m_bMailConvert=true;
    }

    /**
     * Status codes are compared by ordinal. ResponseInterpret stores SUCCESS.ordinal(), which is
     * 1, when a reply has no Status element. Reordering or inserting constants therefore changes
     * the numbers that callers see.
     */
    enum SyncStatus
    {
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
     * Builds an Attachment from whichever child elements are present, and leaves the Attachment
     * defaults for any that are missing. AttName and FileReference both feed fileReference.
     * FileReference is read second, so it wins when a reply carries both.
     */
    protected Attachment GetAttachments(Element xmlItem)
    {
        Attachment xmlAttachment=new Attachment();

        Element xmlSubNode = GetElement(xmlItem, "DisplayName");
        if(xmlSubNode != null)
            xmlAttachment.displayName=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "AttName");
        if(xmlSubNode != null)
            xmlAttachment.fileReference=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "FileReference");
        if(xmlSubNode != null)
            xmlAttachment.fileReference=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "Method");
        if(xmlSubNode != null)
            xmlAttachment.method=GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlItem, "EstimatedDataSize");
        if(xmlSubNode != null)
            xmlAttachment.estimatedSize=GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlItem, "IsInline");
        if(xmlSubNode != null)
            xmlAttachment.isInline=(GetElementInteger(xmlSubNode, 0) > 0 ) ? true : false;

        xmlSubNode = GetElement(xmlItem, "ContentType");
        if(xmlSubNode != null)
            xmlAttachment.contentType=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "Description");
        if(xmlSubNode != null)
            xmlAttachment.description=GetElementValue(xmlSubNode);

        return xmlAttachment;
    }

    /**
     * Reads the body type, size, truncation marker and data into a new Body, skipping any element
     * that is absent.
     */
    protected Body GetBodyContent(Element xmlItem)
    {
        Body xmlBody=new Body();

        Element xmlSubNode = GetElement(xmlItem, "Type");
        if(xmlSubNode != null)
            xmlBody.type=GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlItem, "EstimatedDataSize");
        if(xmlSubNode != null)
            xmlBody.estimatedDataSize=GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlItem, "Truncated");
        if(xmlSubNode != null)
            xmlBody.truncated=(GetElementInteger(xmlSubNode, 0) > 0 ) ? 1 : 0;

        xmlSubNode = GetElement(xmlItem, "Data");
        if(xmlSubNode != null)
            xmlBody.content=GetElementValue(xmlSubNode);

        return xmlBody;
    }

    /**
     * Returns the text of the first Category element found under the given element, or "" when
     * there is none.
     */
    protected String GetCategory(Element xmlItem)
    {
        String szCategory="";

        Element xmlSubNode = GetElement(xmlItem, "Category");
        if(xmlSubNode != null)
            szCategory=GetElementValue(xmlSubNode);

        return szCategory;
    }

    /**
     * Unmasks the address text, parses it with AddressParser and tags it with the address kind.
     * nIndex is the entry's position inside one pipe-separated group. Positions above zero are
     * marked with the ORSPLIT ordinal, so in "a|b" only "b" is marked.
     */
    protected Recipient GetRecipinet(AddressKind nKind, String szAddress, int nIndex)
    {
        String szConvertAddress=ConvertHtmlToString(szAddress);

        AddressParser xmlParser=new AddressParser();

        Recipient xmlRecient= xmlParser.parseAddress(szConvertAddress);
        xmlRecient.recipientType=nKind;

        if(nIndex > 0)
            xmlRecient.splitType=SplitType.ORSPLIT.ordinal();
        return xmlRecient;
    }

    /**
     * Builds "\"Name\" <addr>" when both parts are present, "\"Name\"" or "<addr>" when only one
     * is present, and "" when neither is. The result is XML-escaped for the element text, so
     * "\"Name\" <addr>" is returned as "&quot;Name&quot; &lt;addr&gt;".
     */
    protected String MakeRecipient(Recipient xmlRecient)
    {
        String szRecipient="";

        if (!StringUtils.isEmpty(xmlRecient.displayName) && !StringUtils.isEmpty(xmlRecient.emailAddress))
            szRecipient=String.format("\"%s\" <%s>", xmlRecient.displayName, xmlRecient.emailAddress);
        else if(!StringUtils.isEmpty(xmlRecient.displayName))
            szRecipient=String.format("\"%s\"",xmlRecient.displayName);
        else if(!StringUtils.isEmpty(xmlRecient.emailAddress))
            szRecipient=String.format("<%s>",xmlRecient.emailAddress);

        // Escaping runs on the finished string, so the quotes and angle brackets added above are
        // escaped along with the name and address.
        return StringUtils.escapeXml(szRecipient);
    }

    /**
     * Splits an address list into recipients of one kind and returns an empty list for null or
     * empty input. Commas separate groups and pipes separate the alternatives within a group. For
     * "a|b,c", "a" and "c" get index 0 and "b" gets index 1, because the pipe index restarts for
     * each comma group.
     */
    protected ArrayList<Recipient> ResetMembers(AddressKind nKind, String szAddress)
    {
        ArrayList<Recipient> xmlMembers=new ArrayList<Recipient>();

        if(!StringUtils.isEmpty(szAddress) )
        {
            String[] szMain=szAddress.split(",");
            for(int x=0; x < szMain.length; x++)
            {
                // The pipe must be escaped because split takes a regular expression. A bare "|" is
                // an empty alternation and would split between every character.
                String[] szAddresses=szMain[x].split("\\|");
                for(int y=0; y < szAddresses.length; y++)
                    xmlMembers.add(GetRecipinet(nKind, szAddresses[y].toString(), y));
            }
        }

        return xmlMembers;
    }

    /**
     * Reads a flag's subject, status, type, reminder and date fields. Every date here uses the
     * compact pattern with no dashes or colons, unlike the dashed pattern with milliseconds that
     * GetRecord uses for DateReceived and DateRevision.
     */
    protected Flag GetFlag(Element xmlFlag)
    {
        Flag szFlag=new Flag();
        Element xmlSubNode = GetElement(xmlFlag, "Subject");
        if(xmlSubNode != null)
            szFlag.subject=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlFlag, "Status");
        if(xmlSubNode != null)
            szFlag.status=GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlFlag, "FlagType");
        if(xmlSubNode != null)
            szFlag.flagType=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlFlag, "DateCompleted");
        if(xmlSubNode != null)
            szFlag.dateCompleted=GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        xmlSubNode = GetElement(xmlFlag, "CompleteTime");
        if(xmlSubNode != null)
            szFlag.completeTime=GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        xmlSubNode = GetElement(xmlFlag, "StartDate");
        if(xmlSubNode != null)
            szFlag.startDate=GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        xmlSubNode = GetElement(xmlFlag, "DueDate");
        if(xmlSubNode != null)
            szFlag.dueDate=GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        xmlSubNode = GetElement(xmlFlag, "UtcStartDate");
        if(xmlSubNode != null)
            szFlag.utcStartDate=GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        xmlSubNode = GetElement(xmlFlag, "UtcEndDate");
        if(xmlSubNode != null)
            szFlag.utcEndDate=GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        xmlSubNode = GetElement(xmlFlag, "ReminderSet");
        if(xmlSubNode != null)
            szFlag.reminderSet=(GetElementInteger(xmlSubNode, 0) > 0 ) ? true : false;

        xmlSubNode = GetElement(xmlFlag, "ReminderTime");
        if(xmlSubNode != null)
            szFlag.reminderTime=GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        xmlSubNode = GetElement(xmlFlag, "OrdinalDate");
        if(xmlSubNode != null)
            szFlag.ordinalDate=GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        xmlSubNode = GetElement(xmlFlag, "SubOrdinalDate");
        if(xmlSubNode != null)
            szFlag.subOrdinalDate=GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        // The subject is unmasked only after all fields are read. A missing Subject leaves
        // whatever default Flag holds, and ConvertHtmlToString passes null or empty values through
        // unchanged.
        szFlag.subject=ConvertHtmlToString(szFlag.subject);

        return szFlag;
    }

    /**
     * Reads one Tag element. SerialID becomes the key's serverId and SyncType becomes the key's
     * status, which is the same mapping GetOther and GetPreview use.
     */
    protected SyncTag GetTag(Element xmlTag)
    {
        SyncTag szTag=new SyncTag();

        Element xmlSubNode = GetElement(xmlTag, "SerialID");
        if(xmlSubNode != null)
            szTag.m_key.serverId= GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlTag, "SyncType");
        if(xmlSubNode != null)
            szTag.m_key.status =  GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlTag, "Type");
        if(xmlSubNode != null)
            szTag.type=GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlTag, "Value");
        if(xmlSubNode != null)
            szTag.value=GetElementValue(xmlSubNode);

        // Debug log of the tag value only; it does not change the result.
        Log.d(".........", String.format("PREVIEW TAGS (%s)", szTag.value));

        return szTag;
    }

    // Recurrence values are read but not stored.
    protected RecurrenceDefaults GetRecurrence(Element xmlRecurrence)
    {
        // A new, unfilled RecurrenceDefaults is what the caller gets back, whatever the element
        // holds.
        RecurrenceDefaults szRecurrence=new RecurrenceDefaults();

        Element xmlSubNode = GetElement(xmlRecurrence, "Type");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecurrence, "Occurrences");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecurrence, "Interval");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecurrence, "WeekOfMonth");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecurrence, "DayOfWeek");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecurrence, "MonthOfYear");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecurrence, "DayOfMonth");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecurrence, "Until");
        // Until is parsed with the compact date pattern used for flags and meeting times.
        if(xmlSubNode != null)
            GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        return szRecurrence;
    }

    // Meeting details are read but only the recurrence and category flags are kept.
    protected Categories GetMeetingRecord(Element xmlRecord)
    {
        // status is a bit set: 0x10 marks a recurrence and 128 (0x80) marks at least one category,
        // so a meeting with both ends with 0x90.
        Categories nMeetingRecord=new Categories();

        Element xmlSubNode = GetElement(xmlRecord, "AllDayEvent");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecord, "StartTime");
        if(xmlSubNode != null)
            GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        xmlSubNode = GetElement(xmlRecord, "EndTime");
        if(xmlSubNode != null)
            GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        xmlSubNode = GetElement(xmlRecord, "DtStamp");
        if(xmlSubNode != null)
            GetDateTimeParser(GetElementValue(xmlSubNode), "yyyyMMdd'T'HHmmss'Z'");

        xmlSubNode = GetElement(xmlRecord, "InstanceType");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecord, "Location");
        if(xmlSubNode != null)
            GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlRecord, "Organizer");
        if(xmlSubNode != null)
            GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlRecord, "RecurrenceId");
        if(xmlSubNode != null)
            GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlRecord, "Reminder");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecord, "ResponseRequested");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecord, "Recurrence");
        if(xmlSubNode != null)
        {
            // The recurrence is read, but only its presence counts, through the 0x10 bit set next.
            GetRecurrence(xmlSubNode);

            nMeetingRecord.status|=0x10;
        }

        xmlSubNode = GetElement(xmlRecord, "Sensitivity");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecord, "IntDBusyStatus");
        if(xmlSubNode != null)
            GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlRecord, "GlobalObjId");
        if(xmlSubNode != null)
            GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlRecord, "Categories");
        if(xmlSubNode != null)
        {
            // getElementsByTagName finds Category elements at any depth below Categories, in
            // document order. Each one adds one entry to names, so duplicates are kept.
            NodeList xmlItems=xmlSubNode.getElementsByTagName("Category");

            for(int i=0; i < xmlItems.getLength(); i++)
            {
                String szCategory=GetCategory((Element)xmlItems.item(i));
                nMeetingRecord.names.add(szCategory);
            }

            // The 128 bit is set only when at least one name was collected, so an empty Categories
            // element leaves it clear.
            if(nMeetingRecord.names.size() > 0)
                nMeetingRecord.status|=128;
        }

        return nMeetingRecord;
    }

    /**
     * Parses one item element into a Message2. Each field is set only when its element is present,
     * so missing elements keep the Message2 defaults. contentFlags collects bits: 1 for
     * attachments, 2 for previews or others, 4 for a meeting request, 8 for a flag and 0x10 for
     * tags.
     */
    @Override
    protected  Message2 GetRecord(Element xmlItem)
    {
        Element xmlSubNode=null;
        Message2 szRecord=new Message2();

        // The key comes from GetSyncKey first. A Status that is a direct child of the properties
        // can replace its status further down.
        szRecord.m_key=GetSyncKey(xmlItem);
        // Pull out the application data to process
        Element xmlProps=GetElement(xmlItem, "Properties");

        // Accepts either wrapper name. If neither is present, the record carries only its key.
        if(xmlProps == null)
            xmlProps=GetElement(xmlItem, "ApplicationData");

        if(xmlProps != null)
        {
            xmlSubNode = GetElement(xmlProps, "To");
            if(xmlSubNode != null)
                szRecord.toRecipients=ResetMembers(AddressKind.TO,GetElementValue(xmlSubNode));

            xmlSubNode = GetElement(xmlProps, "Cc");
            if(xmlSubNode != null)
                szRecord.ccRecipients=ResetMembers(AddressKind.CC,GetElementValue(xmlSubNode));

            xmlSubNode = GetElement(xmlProps, "From");
            if(xmlSubNode != null)
                szRecord.sender=GetRecipinet(AddressKind.FROM,GetElementValue(xmlSubNode), 0);

            xmlSubNode = GetElement(xmlProps, "ReplyTo");
            if(xmlSubNode != null)
                szRecord.replyToRecipients=ResetMembers(AddressKind.REPLYTO,GetElementValue(xmlSubNode));

            xmlSubNode = GetElement(xmlProps, "Subject");
            if(xmlSubNode != null)
                szRecord.subject=GetElementValue(xmlSubNode);

            xmlSubNode = GetElement(xmlProps, "DateReceived");
            if(xmlSubNode != null)
                szRecord.sentDate=GetDateTimeParser(GetElementValue(xmlSubNode), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

            xmlSubNode = GetElement(xmlProps, "DateRevision");
            if(xmlSubNode != null)
                szRecord.dateRevision=GetDateTimeParser(GetElementValue(xmlSubNode), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

            xmlSubNode = GetElement(xmlProps, "Body");
            if(xmlSubNode != null)
                szRecord.body=GetBodyContent(xmlSubNode);
            else
            {
                // A Content element is the fallback when there is no Body. It sets only
                // body.content and leaves the body type, size and truncation at their defaults.
                xmlSubNode = GetElement(xmlProps, "Content");
                if(xmlSubNode != null)
                {
                    szRecord.body.content=GetElementValue(xmlSubNode);
                }

            }

            xmlSubNode = GetElement(xmlProps, "DisplayTo");
            // DisplayTo replaces the display name parsed from From, because it is read after From.
            // Swapping the two reads would let From win instead.
            if(xmlSubNode != null)
                szRecord.sender.displayName=GetElementValue(xmlSubNode);

            xmlSubNode = GetElement(xmlProps, "ThreadTopic");
            if(xmlSubNode != null)
                szRecord.threadTopic=GetElementValue(xmlSubNode);

            xmlSubNode = GetElement(xmlProps, "Importance");
            if(xmlSubNode != null)
                szRecord.importance=GetElementInteger(xmlSubNode, 0);

            xmlSubNode = GetElement(xmlProps, "Read");
            // Values above zero mean read, so "1" gives true and "0" gives false.
            if(xmlSubNode != null)
                szRecord.read=(GetElementInteger(xmlSubNode, 0) > 0) ? true : false;

            // Debug logging only; the logged count is the literal 0.
            Log.d(".......", String.format("ATTACHMENT %d", 0));

            xmlSubNode = GetElement(xmlProps, "Attachments");
            if(xmlSubNode != null)
            {
                // Bit 1 is set as soon as the element has a non-null value, even before any
                // Attachment child is parsed, and it is set again below when children were found.
                if(GetElementValue(xmlSubNode)!= null)
                    szRecord.contentFlags|= 1;

                Log.d(".......", String.format("ATTACHMENT %d", 0));
                // getElementsByTagName returns Attachment elements at any depth, in document
                // order, and each one adds one entry to attachments.
                NodeList xmlItems=xmlSubNode.getElementsByTagName("Attachment");
                Log.d(".......", String.format("ATTACHMENT %d", xmlItems.getLength()));

                for(int i=0; i < xmlItems.getLength(); i++)
                {
                    Attachment szAttachment=GetAttachments((Element)xmlItems.item(i));
                    szRecord.attachments.add(szAttachment);
                }

                if(szRecord.attachments.size()> 0)
                    szRecord.contentFlags|= 1;

                Log.d(".......", String.format("ATTACHMENT %d", szRecord.attachments.size()));
            }

            xmlSubNode = GetElement(xmlProps, "Previews");
            if(xmlSubNode != null)
            {
                if(GetElementValue(xmlSubNode)!= null)
                    szRecord.contentFlags|= 2;

                NodeList xmlItems=xmlSubNode.getElementsByTagName("Preview");

                for(int i=0; i < xmlItems.getLength(); i++)
                {
                    // GetPreview always builds a Reply, so this cast holds for every element read
                    // here. The Reply's type decides where it goes: type 0 goes to previews and
                    // any other type goes to others, so a Preview of type 2 ends up in others.
                    SyncRecord szPreview=GetPreview((Element)xmlItems.item(i));
                    Reply szPreviewItem=(Reply)szPreview;
                    if(szPreviewItem.type == 0)
                        szRecord.previews.add(szPreview);
                    else
                        szRecord.others.add(szPreview);
                }

                if( (szRecord.previews.size() > 0) || (szRecord.others.size() > 0))
                    szRecord.contentFlags|= 2;
            }

            // Other elements go to others whatever their type. Both this block and Previews raise
            // bit 2, so the bit does not tell which list was filled.
            xmlSubNode = GetElement(xmlProps, "Others");
            if(xmlSubNode != null)
            {
                if(GetElementValue(xmlSubNode)!= null)
                    szRecord.contentFlags|= 2;

                NodeList xmlItems=xmlSubNode.getElementsByTagName("Other");

                for(int i=0; i < xmlItems.getLength(); i++)
                {
                    SyncRecord szOther=GetOther((Element)xmlItems.item(i));
                    szRecord.others.add(szOther);
                }

                if(szRecord.others.size() > 0)
                    szRecord.contentFlags|= 2;
            }

            xmlSubNode = GetElement(xmlProps, "Tags");
            if(xmlSubNode != null)
            {
                // Bit 0x10 marks tag content, set from the element value and again when at least
                // one Tag child was parsed.
                if(GetElementValue(xmlSubNode)!= null)
                    szRecord.contentFlags|= 0x10;

                NodeList xmlItems=xmlSubNode.getElementsByTagName("Tag");

                for(int i=0; i < xmlItems.getLength(); i++)
                {
                    SyncTag szTag=GetTag((Element)xmlItems.item(i));
                    szRecord.tags.add(szTag);
                }

                if(szRecord.tags.size() > 0)
                    szRecord.contentFlags|= 0x10;
            }

            xmlSubNode = GetElement(xmlProps, "MessageClass");
            if(xmlSubNode != null)
                szRecord.messageClass=GetElementValue(xmlSubNode);

            xmlSubNode = GetElement(xmlProps, "MeetingRequest");
            if(xmlSubNode != null)
            {
                // The meeting data is reduced to the Categories bits and names that
                // GetMeetingRecord keeps, and bit 4 marks that a meeting request was present.
                Categories szMeetingRecord=GetMeetingRecord(xmlSubNode);
                szRecord.meetingRequest= szMeetingRecord;
                szRecord.contentFlags|= 4;
            }

            xmlSubNode = GetElement(xmlProps, "InternetCPID");
            // InternetCPID is kept as text in category, and LinkID in preview. FetchWrite writes
            // both back under the same element names.
            if(xmlSubNode != null)
                szRecord.category=GetElementValue(xmlSubNode);

            xmlSubNode = GetElement(xmlProps, "LinkID");
            if(xmlSubNode != null)
                szRecord.preview=GetElementValue(xmlSubNode);

            xmlSubNode = GetElement(xmlProps, "Flag");
            if(xmlSubNode != null)
            {
                // Bit 8 marks that a flag was present. The flag subject has already been unmasked
                // by GetFlag.
                Flag szSubString=GetFlag(xmlSubNode);
                szRecord.flag=szSubString;
                szRecord.contentFlags|=8;
            }

            xmlSubNode = GetElement(xmlProps, "NativeBodyType");
            // NativeBodyType is stored in lectureType. FetchWrite emits it only when it is above
            // zero.
            if(xmlSubNode != null)
                szRecord.lectureType=GetElementInteger(xmlSubNode, 0);

            xmlSubNode = GetElement(xmlProps, "ContentClass");
            if(xmlSubNode != null)
                szRecord.mimeType=GetElementValue(xmlSubNode);

            xmlSubNode = GetElement(xmlProps, "UnRead");
            if(xmlSubNode != null)
                szRecord.unread=GetElementInteger(xmlSubNode, 0);

            // A Status inside the properties overrides the status that GetSyncKey put into the
            // key; the Status of a nested Preview, Tag or Flag is not the record's.
            xmlSubNode = GetElement(xmlProps, "Status");
            if(xmlSubNode != null && xmlSubNode.getParentNode() == xmlProps)
                szRecord.m_key.status=GetElementInteger(xmlSubNode, 0);

            xmlSubNode = GetElement(xmlProps, "Category");
            // This uses the same direct-child test as Status. Without it, a Category element under
            // MeetingRequest could be found and read as the numeric categoryId.
            if(xmlSubNode != null && xmlSubNode.getParentNode() == xmlProps)
                szRecord.categoryId=GetElementInteger(xmlSubNode, 0);

            xmlSubNode = GetElement(xmlProps, "Publish");
            if(xmlSubNode != null)
                szRecord.publishState=GetElementInteger(xmlSubNode, 0);

            xmlSubNode = GetElement(xmlProps, "Subscribe");
            if(xmlSubNode != null)
                szRecord.subscribe=GetElementInteger(xmlSubNode, 0);

            xmlSubNode = GetElement(xmlProps, "Warning");
            if(xmlSubNode != null)
                szRecord.warning=GetElementInteger(xmlSubNode, 0);

            xmlSubNode = GetElement(xmlProps, "Bookmark");
            if(xmlSubNode != null)
                szRecord.bookmark=GetElementInteger(xmlSubNode, 0);

            xmlSubNode = GetElement(xmlProps, "Search");
            if(xmlSubNode != null)
                szRecord.search=GetElementInteger(xmlSubNode, 0);

            // The subject is unmasked last, once, after every element has been read.
            szRecord.subject=ConvertHtmlToString(szRecord.subject);
        }

        return szRecord;
    }

    /**
     * Reads an Other element into a Reply with the same mapping GetPreview uses: SerialID into the
     * key's serverId, SyncType into the key's status, and Type plus the link and description
     * fields into the Reply.
     */
    protected  SyncRecord GetOther(Element xmlItem)
    {
        Element xmlSubNode=null;
        Reply szRecord=new Reply();

        xmlSubNode = GetElement(xmlItem, "SerialID");
        if(xmlSubNode != null)
            szRecord.m_key.serverId= GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "SyncType");
        if(xmlSubNode != null)
            szRecord.m_key.status = GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlItem, "Type");
        if(xmlSubNode != null)
            szRecord.type=GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlItem, "Url");
        if(xmlSubNode != null)
            szRecord.url=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "FinalUrl");
        if(xmlSubNode != null)
            szRecord.finalUrl=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "Title");
        if(xmlSubNode != null)
            szRecord.title=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "CannonicalUrl");
        if(xmlSubNode != null)
            szRecord.canonicalUrl=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "Description");
        if(xmlSubNode != null)
            szRecord.description=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "ImageUrl");
        if(xmlSubNode != null)
            szRecord.imageUrl=GetElementValue(xmlSubNode);

        return szRecord;
    }

    /**
     * Reads a Preview element into a Reply. The returned object is always a Reply, which GetRecord
     * and WritePreview rely on when they cast it.
     */
    protected  SyncRecord GetPreview(Element xmlItem)
    {
        Element xmlSubNode=null;
        Reply szRecord=new Reply();

        xmlSubNode = GetElement(xmlItem, "SerialID");
        if(xmlSubNode != null)
            szRecord.m_key.serverId= GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "SyncType");
        if(xmlSubNode != null)
            szRecord.m_key.status = GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlItem, "Type");
        if(xmlSubNode != null)
            szRecord.type=GetElementInteger(xmlSubNode, 0);

        xmlSubNode = GetElement(xmlItem, "Url");
        if(xmlSubNode != null)
            szRecord.url=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "FinalUrl");
        if(xmlSubNode != null)
            szRecord.finalUrl=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "Title");
        if(xmlSubNode != null)
            szRecord.title=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "CannonicalUrl");
        if(xmlSubNode != null)
            szRecord.canonicalUrl=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "Description");
        if(xmlSubNode != null)
            szRecord.description=GetElementValue(xmlSubNode);

        xmlSubNode = GetElement(xmlItem, "ImageUrl");
        if(xmlSubNode != null)
            szRecord.imageUrl=GetElementValue(xmlSubNode);

        return szRecord;
    }

    /**
     * Builds the property elements of a message with no enclosing wrapper, in a fixed order. The
     * record must be a Message2, or the cast fails. Names, subject, thread topic and display name
     * go through escapeXml. The remaining text fields are appended as stored.
     */
    @Override
    public String FetchWrite(SyncRecord szSyncRecord)
    {
        String szSubString="";

        Log.d("........", String.format("FetchWrite %d", 1));
        Message2 szRecord=(Message2)szSyncRecord;

        if(szRecord.toRecipients.size() > 0)
        {
            // Recipients in one list are joined with commas inside a single element. A
            // display-only recipient followed by an address-only one gives
            // "<To>&quot;Name&quot;,&lt;addr&gt;</To>".
            szSubString+="<To>";
            for(int x=0; x < szRecord.toRecipients.size(); x++)
            {
                if(x > 0)
                    szSubString+=",";
                szSubString+=MakeRecipient(szRecord.toRecipients.get(x));
            }
            szSubString+="</To>";
        }

        // From is always written. A sender with neither name nor address yields "<From></From>",
        // because MakeRecipient returns "".
        szSubString+="<From>";
        szSubString+=MakeRecipient(szRecord.sender);
        szSubString+="</From>";

        if(szRecord.ccRecipients.size() > 0)
        {
            szSubString+="<Cc>";
            for(int x=0; x < szRecord.ccRecipients.size(); x++)
            {
                if(x > 0)
                    szSubString+=",";
                szSubString+=MakeRecipient(szRecord.ccRecipients.get(x));
            }
            szSubString+="</Cc>";
        }

        if(szRecord.replyToRecipients.size() > 0)
        {
            szSubString+="<ReplyTo>";
            for(int x=0; x < szRecord.replyToRecipients.size(); x++)
            {
                if(x > 0)
                    szSubString+=",";
                szSubString+=MakeRecipient(szRecord.replyToRecipients.get(x));
            }
            szSubString+="</ReplyTo>";
        }

        Log.d("........", String.format("FetchWrite %d", 2));

        if(!StringUtils.isEmpty(szRecord.subject))
        {
            szSubString+="<Subject>";
            szSubString+=StringUtils.escapeXml(szRecord.subject);
            szSubString+="</Subject>";
        }

        if(!StringUtils.isEmpty(szRecord.sender.displayName))
        {
            szSubString+="<DisplayTo>";
            szSubString+=StringUtils.escapeXml(szRecord.sender.displayName);
            szSubString+="</DisplayTo>";
        }

        // The date is skipped when it is null or is the DateUtil.EMPTY_DATE object itself; the
        // check compares object identity, not the date value.
        if(szRecord.sentDate != null && szRecord.sentDate != DateUtil.EMPTY_DATE)
        {
            szSubString+="<DateReceived>";
            szSubString+=GetDateTimeString(szRecord.sentDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            szSubString+="</DateReceived>";
        }

        if(!StringUtils.isEmpty(szRecord.threadTopic))
        {
            szSubString+="<ThreadTopic>";
            szSubString+=StringUtils.escapeXml(szRecord.threadTopic);
            szSubString+="</ThreadTopic>";
        }

        Log.d("........", String.format("FetchWrite %d", 3));

        // Importance and Read are always written, so a default record still sends
        // <Importance>0</Importance><Read>0</Read>.
        szSubString+="<Importance>";
        szSubString+=String.format("%d", szRecord.importance);
        szSubString+="</Importance>";

        szSubString+="<Read>";
        szSubString+=(szRecord.read) ? "1" : "0";
        szSubString+="</Read>";

        Log.d("........", String.format("FetchWrite %d", 4));

        // Each list is written only when it holds entries. An empty list produces no wrapper
        // element at all.
        if(szRecord.attachments.size() > 0)
        {
            szSubString+="<Attachments>";
            for(int x=0; x < szRecord.attachments.size(); x++)
                szSubString+=WriteAttachment(szRecord.attachments.get(x));
            szSubString+="</Attachments>";
        }

        Log.d("........", String.format("WritePreview %d", szRecord.previews.size()));
        if(szRecord.previews.size() > 0)
        {
            szSubString+="<Previews>";
            for(int x=0; x < szRecord.previews.size(); x++)
                szSubString+=WritePreview(szRecord.previews.get(x));
            szSubString+="</Previews>";
        }

        Log.d("........", String.format("WritePreview %d", szRecord.others.size()));
        if(szRecord.others.size() > 0)
        {
            szSubString+="<Others>";
            for(int x=0; x < szRecord.others.size(); x++)
                szSubString+=WriteOther(szRecord.others.get(x));
            szSubString+="</Others>";
        }

        if(szRecord.tags.size() > 0)
        {
            szSubString+="<Tags>";
            for(int x=0; x < szRecord.tags.size(); x++)
                szSubString+=WriteTag(szRecord.tags.get(x));
            szSubString+="</Tags>";
        }

        if(!StringUtils.isEmpty(szRecord.messageClass))
        {
            szSubString+="<MessageClass>";
            szSubString+=szRecord.messageClass;
            szSubString+="</MessageClass>";
        }

        if(!StringUtils.isEmpty(szRecord.category))
        {
            szSubString+="<InternetCPID>";
            szSubString+=szRecord.category;
            szSubString+="</InternetCPID>";
        }

        if(!StringUtils.isEmpty(szRecord.preview))
        {
            szSubString+="<LinkID>";
            szSubString+=szRecord.preview;
            szSubString+="</LinkID>";
        }

        if(!StringUtils.isEmpty(szRecord.mimeType))
        {
            szSubString+="<ContentClass>";
            szSubString+=szRecord.mimeType;
            szSubString+="</ContentClass>";
        }

        // Numeric fields are written only when above zero, so 0 and negative values are left out
        // of the output.
        if(szRecord.lectureType > 0)
        {
            szSubString+="<NativeBodyType>";
            szSubString+=String.format("%d", szRecord.lectureType);
            szSubString+="</NativeBodyType>";
        }

        if(szRecord.categoryId > 0)
        {
            szSubString+="<Category>";
            szSubString+=String.format("%d", szRecord.categoryId);
            szSubString+="</Category>";
        }

        if(szRecord.publishState > 0)
        {
            szSubString+="<Publish>";
            szSubString+=String.format("%d", szRecord.publishState);
            szSubString+="</Publish>";
        }

        return szSubString;
    }

    /**
     * DisplayName, Method and EstimatedDataSize are always written. FileReference and ContentType
     * are written only when they are non-empty.
     */
    protected String WriteAttachment(Attachment szRecord)
    {
        String szSubString="<Attachment>";

        szSubString+="<DisplayName>";
        szSubString+=szRecord.displayName;
        szSubString+="</DisplayName>";

        if(!StringUtils.isEmpty(szRecord.fileReference))
        {
            szSubString+="<FileReference>";
            szSubString+=szRecord.fileReference;
            szSubString+="</FileReference>";
        }

        if(!StringUtils.isEmpty(szRecord.contentType))
        {
            szSubString+="<ContentType>";
            szSubString+=szRecord.contentType;
            szSubString+="</ContentType>";
        }

        szSubString+="<Method>";
        szSubString+=String.format("%d",szRecord.method);
        szSubString+="</Method>";

        szSubString+="<EstimatedDataSize>";
        szSubString+=String.format("%d",szRecord.estimatedSize);
        szSubString+="</EstimatedDataSize>";


        szSubString+="</Attachment>";

        return szSubString;
    }

    // <Other><SerialID/><Type/><Status/></Other>
    protected String WriteOther(SyncRecord szRecord)
    {
        // Without a serverId the result is the empty pair "<Other></Other>". With one, the record
        // must be a Reply for the Type cast to work.
        String szSubString="<Other>";

        Log.d("........", String.format("WriteOther %s", szRecord.m_key.serverId));
        if(!StringUtils.isEmpty(szRecord.m_key.serverId))
        {
            szSubString+="<SerialID>";
            szSubString+=szRecord.m_key.serverId;
            szSubString+="</SerialID>";

            szSubString+="<Type>";
            szSubString+=String.format("%d", ((Reply)szRecord).type);
            szSubString+="</Type>";

            szSubString+="<Status>";
            szSubString+=String.format("%d", szRecord.m_key.status);
            szSubString+="</Status>";
        }

        szSubString+="</Other>";

        return szSubString;
    }

    protected String WritePreview(SyncRecord szRecord)
    {
        // This has the same shape and rules as WriteOther, but inside a Preview element.
        String szSubString="<Preview>";

        Log.d("........", String.format("WritePreview %s", szRecord.m_key.serverId));
        if(!StringUtils.isEmpty(szRecord.m_key.serverId))
        {
            szSubString+="<SerialID>";
            szSubString+=szRecord.m_key.serverId;
            szSubString+="</SerialID>";

            szSubString+="<Type>";
            szSubString+=String.format("%d", ((Reply)szRecord).type);
            szSubString+="</Type>";

            szSubString+="<Status>";
            szSubString+=String.format("%d", szRecord.m_key.status);
            szSubString+="</Status>";
        }

        szSubString+="</Preview>";

        return szSubString;
    }

    protected String WriteTag(SyncTag szRecord)
    {
        // Type is written only with a serverId, but Status and Value always are. With an empty
        // serverId, status 0 and value "v", this gives
        // "<Tag><Status>0</Status><Value>v</Value></Tag>".
        String szSubString="<Tag>";

        Log.d("........", String.format("WriteTag %s", szRecord.m_key.serverId));
        if(!StringUtils.isEmpty(szRecord.m_key.serverId))
        {
            szSubString+="<SerialID>";
            szSubString+=szRecord.m_key.serverId;
            szSubString+="</SerialID>";

            szSubString+="<Type>";
            szSubString+=String.format("%d", szRecord.type);
            szSubString+="</Type>";
        }

        szSubString+="<Status>";
        szSubString+=String.format("%d", szRecord.m_key.status);
        szSubString+="</Status>";

        szSubString+="<Value>";
        szSubString+=szRecord.value;
        szSubString+="</Value>";

        szSubString+="</Tag>";

        return szSubString;
    }

    @Override
    public boolean InsertRecord(SyncRecord szRecord)
    {
        // This adapter builds and sends nothing for an insert and always returns false.
        return false;
    }

    /**
     * Marks the record as an update and queues it in restRequests before the request is posted.
     * The Change element comes from GetXmlUpdate and is wrapped in the Sync envelope by
     * RestStream. The method returns true once the request has been handed to RequestRecord.
     */
    public boolean UpdateRecord(Message2 szRecord, ExceptionMode nTransLogging)
    {
        szRecord.nSyncType=SyncAction.SYNC_UPDATE;

        restRequests.add(szRecord);
        String szXml=GetXmlUpdate(szRecord);
        String szStream=RestStream(szXml);
        String szConnection=GetConnectUrl("Sync");
        RequestRecord(szConnection, "POST",szStream, SyncAction.SYNC_UPDATE);

        return true;
    }

    public boolean DeleteRecord(Message2 szRecord, ExceptionMode nTransLogging)
    {
        // This follows the same steps as UpdateRecord, using the delete action and the element
        // built by GetXmlDelete.
        szRecord.nSyncType= SyncAction.SYNC_DELETE;

        restRequests.add(szRecord);
        String szXml=GetXmlDelete(szRecord);
        String szStream=RestStream(szXml);
        String szConnection=GetConnectUrl("Sync");
        RequestRecord(szConnection, "POST", szStream, SyncAction.SYNC_DELETE);

        return true;
    }

    /**
     * Builds a complete Sync document with a single command for one record. It uses the current
     * class, sync key and collection id, and unlike RestStream it never adds an Options section.
     */
    public String GetChange(Message2 szRecord, String szTag)
    {
        String szSubString="<?xml version=\"1.0\"?>";

        szSubString+="<Sync>";
        szSubString+="<Collections>";
        szSubString+="<Collection>";
        szSubString+="<Class>";

        szSubString+=m_szClass;
        szSubString+="</Class>";
        szSubString+="<SyncKey>";

        szSubString+=m_szSyncKey;
        szSubString+="</SyncKey>";
        szSubString+="<CollectionId>";

        szSubString+=m_szCollectionId;
        szSubString+="</CollectionId>";

        szSubString+="<Commands>";
        szSubString+=GetXmlRecord(szRecord, szTag);

        szSubString+="</Commands>";
        szSubString+="</Collection>";
        szSubString+="</Collections>";
        szSubString+="</Sync>";

        return szSubString;
    }

    /**
     * Like GetChange but with two commands: the added record's XML comes first and the removed
     * record's XML second, each built with its own tag.
     */
    public String GetAfterChanges(Message2 szAddRecord, String nTagAdd, Message2 szRemoveRecord, String nRemoveAdd)
    {
        String szSubString="<?xml version=\"1.0\"?>";

        szSubString+="<Sync>";
        szSubString+="<Collections>";
        szSubString+="<Collection>";
        szSubString+="<Class>";

        szSubString+=m_szClass;
        szSubString+="</Class>";
        szSubString+="<SyncKey>";

        szSubString+=m_szSyncKey;
        szSubString+="</SyncKey>";
        szSubString+="<CollectionId>";

        szSubString+=m_szCollectionId;
        szSubString+="</CollectionId>";

        szSubString+="<Commands>";
        szSubString+=GetXmlRecord(szAddRecord, nTagAdd);
        szSubString+=GetXmlRecord(szRemoveRecord, nRemoveAdd);
        szSubString+="</Commands>";
        szSubString+="</Collection>";
        szSubString+="</Collections>";
        szSubString+="</Sync>";

        return szSubString;
    }

    @Override
    public String GetXmlUpdate(SyncRecord szRecord)
    {
        // GetXmlRecordChange writes the whole Change element
        return GetXmlRecordChange((Message2)szRecord);
    }

    // <Change><ServerId/><ApplicationData><Read/></ApplicationData></Change>
    protected String GetXmlRecordChange(Message2 szRecord)
    {
        String szSubString="<Change>";

        szSubString+="<ServerId>";
        szSubString+=szRecord.m_key.serverId;
        szSubString+="</ServerId>";

        szSubString+="<ApplicationData>";
        // Only the read state is sent, as 1 for true and 0 for false.
        szSubString+=String.format("<Read>%d</Read>", (szRecord.read) ? 1 : 0) ;
        szSubString+="</ApplicationData>";

        szSubString+="</Change>";

        return szSubString;
    }

    /**
     * Stores the comparison direction in m_bLessThan and builds the range filter from szStart.
     * szEnd is appended unchanged after it. When szStart is empty, GetXmlSearch returns "", so the
     * search text is szEnd alone.
     */
    public void PostSearch(String szUrl, int nStartIndex, String szStart, String szEnd,
                           boolean bLessThan)
    {
        int nEndRange=0;

        m_bLessThan = bLessThan;
        String szSearch=GetXmlSearch(szStart, bLessThan);
        szSearch += szEnd;

        // The window starts at nStartIndex and spans m_nWindowSize entries. With nStartIndex 100 and a
        // window of 25, it covers 100 through 124.
        int nStartRange=nStartIndex;
        nEndRange=(nStartIndex + m_nWindowSize) - 1;

        String szStream=SearchStream(szSearch, nStartRange, nEndRange);
        PostSearchRequest(szUrl, szStream);
    }

    /**
     * This is the same as the other PostSearch but without extra trailing text. The window is
     * again nStartIndex to nStartIndex + m_nWindowSize - 1.
     */
    public void PostSearch(String szUrl, int nStartIndex, String szSearch, boolean bLessThan)
    {
        int nEndRange=0;

        m_bLessThan = bLessThan;
        String szSearchEntry=GetXmlSearch(szSearch, bLessThan);

        int nStartRange=nStartIndex;
        nEndRange=(nStartIndex + m_nWindowSize) - 1;

        String szStream=SearchStream(szSearchEntry, nStartRange, nEndRange);

        PostSearchRequest(szUrl, szStream);
    }

    /**
     * Returns "" for an empty value. The opening and closing tags are both chosen from bLessThan,
     * so they always match. With true and "V" the result is
     * "<LessThan><ServerId><Value>V</Value></ServerId></LessThan>".
     */
    protected String GetXmlSearch(String szDate, boolean bLessThan)
    {
        String xmlRange="";

        if(!StringUtils.isEmpty(szDate))
        {
            String szLast=(bLessThan) ? "LessThan" : "GreaterThan";
            String szClose=(!bLessThan) ? "GreaterThan" : "LessThan";

            xmlRange+=String.format("<%s>", szLast);
            xmlRange+="<ServerId>";
            xmlRange+="<Value>";
            xmlRange+=szDate;
            xmlRange+="</Value>";
            xmlRange+="</ServerId>";
            xmlRange+=String.format("</%s>", szClose);
        }

        return xmlRange;
    }

    /**
     * Wraps the search text in an element named after the field. Any field not listed, including
     * ones added to SearchField later, falls through to FreeText.
     */
    @Override
    public String GetXmlSearchValue(String szSearch, SearchField nSearchField)
    {
        String xmlRange="";

        switch (nSearchField)
        {
            case ALIAS:
            {
                xmlRange+=GetElementString("Alias", szSearch);
                break;
            }
            case COMPANY:
            {
                xmlRange+=GetElementString("Company", szSearch);
                break;
            }
            case TITLE:
            {
                xmlRange+=GetElementString("Title", szSearch);
                break;
            }
            case OFFICE:
            {
                xmlRange+=GetElementString("Office", szSearch);
                break;
            }
            case PHONE:
            {
                xmlRange+=GetElementString("Phone", szSearch);
                break;
            }
            case DISPLAYNAME:
            {
                xmlRange+=GetElementString("DisplayName", szSearch);
                break;
            }
            case FIRSTNAME:
            {
                xmlRange+=GetElementString("FirstName", szSearch);
                break;
            }
            case LASTNAME:
            {
                xmlRange+=GetElementString("LastName", szSearch);
                break;
            }
            case EMAILADDRESS:
            {
                xmlRange+=GetElementString("EmailAddress", szSearch);
                break;
            }
            case MOBILEPHONE:
            {
                xmlRange+=GetElementString("MobilePhone", szSearch);
                break;
            }
            case HOMEPHONE:
            {
                xmlRange+=GetElementString("HomePhone", szSearch);
                break;
            }
            case HASHTAG:
            {
                xmlRange+=GetElementString("HashTag", szSearch);
                break;
            }
            default:
            {
                xmlRange+=GetElementString("FreeText", szSearch);
                break;
            }
        }

        return xmlRange;
    }

    /**
     * Wraps the command XML in the Sync envelope, using the current class, sync key and collection
     * id. szBody is inserted as given, with no escaping. The 1024 is only the initial builder
     * capacity.
     */
    @Override
    public String RestStream(String szBody)
    {
        StringBuilder szStream = new StringBuilder(1024);

        szStream.append("<?xml version=\"1.0\"?>");
        szStream.append("<Sync>");
        szStream.append("<Collections>");
        szStream.append("<Collection>");
        szStream.append(String.format("<Class>%s</Class>", m_szClass));
        szStream.append(String.format("<SyncKey>%s</SyncKey>", m_szSyncKey));
        szStream.append(String.format("<CollectionId>%s</CollectionId>", m_szCollectionId));

        // Body preferences are requested only when the current action is SYNC_EXISTS. The Type
        // sent is the ordinal of BodyType.HTML, so reordering BodyType changes the number the
        // server receives.
        if(m_nActionSync == SyncAction.SYNC_EXISTS)
        {
            szStream.append(("<Options>"));
            szStream.append("<BodyPreference>");
            szStream.append(String.format("<Type>%d</Type>", BodyType.HTML.ordinal()));
            szStream.append(String.format("<AllOrNone>%d</AllOrNone>", 1));
            szStream.append("</BodyPreference>");
            szStream.append("</Options>");
        }

        szStream.append(String.format("<Commands>%s</Commands>", szBody));
        szStream.append("</Collection>");
        szStream.append("</Collections>");
        szStream.append("</Sync>");

        return szStream.toString();
    }

    /**
     * Looks up a record in the last parsed reply. Each Add element is fully parsed until one has a
     * serverId exactly equal to szId, and the first match is returned. The method returns null
     * when there is no reply or no match.
     */
    @Override
    public SyncRecord GetRecord(String szId)
    {
        if (xmlResponse == null)
            return null;

        NodeList xmlItems=xmlResponse.getElementsByTagName("Add");
        for(int i=0; i < xmlItems.getLength(); i++)
        {
            SyncRecord szFetchRecord=GetRecord((Element)xmlItems.item(i));
            if(szFetchRecord != null && szFetchRecord.m_key.serverId.compareTo(szId) == 0)
                return szFetchRecord;
        }
        return null;
    }

    /**
     * Sends every record in one Sync request. Each record is marked as an update and queued in
     * order, and its Change element is appended. An empty list still posts an envelope with empty
     * Commands.
     */
    @Override
    public boolean UpdateRecords(ArrayList<SyncRecord> szSendRecords)
    {
        String szXmlAltr="";
        for(int x=0; x < szSendRecords.size(); x++)
        {
            szSendRecords.get(x).nSyncType= SyncAction.SYNC_UPDATE;
            szXmlAltr+=GetXmlUpdate(szSendRecords.get(x));
            restRequests.add(szSendRecords.get(x));

        }

        String szXml=RestStream(szXmlAltr);
        String szConnection=GetConnectUrl("Sync");
        RequestRecord(szConnection, "POST", szXml, SyncAction.SYNC_UPDATE);

        return true;
    }

    @Override
    public boolean DeleteRecords(ArrayList<SyncRecord> szSendRecords)
    {
        // This batches deletes the same way UpdateRecords batches updates, using GetXmlDelete for
        // each record.
        String szXmlAltr="";
        for(int x=0; x < szSendRecords.size(); x++)
        {
            szSendRecords.get(x).nSyncType= SyncAction.SYNC_DELETE;
            szXmlAltr+=GetXmlDelete(szSendRecords.get(x));
            restRequests.add(szSendRecords.get(x));
        }

        String szXml=RestStream(szXmlAltr);
        String szConnection=GetConnectUrl("Sync");
        RequestRecord(szConnection, "POST", szXml, SyncAction.SYNC_DELETE);

        return true;
    }

    /**
     * Handles one Result element. Nothing happens when the element or restHander is null.
     */
    protected void ResponseRecords(Element xmlItem, int nIndex)
    {
        SyncRecord szRecord;

        if (xmlItem == null || restHander == null)
            return;

        Element xmlSubNode=GetElement(xmlItem, "CollectionId");
        // The collection id is shared state: the last id read here goes into every later envelope
        // built by RestStream, GetChange and GetAfterChanges.
        if(xmlSubNode != null)
            m_szCollectionId= GetElementValue(xmlSubNode);

        szRecord=GetRecord(xmlItem);
        xmlSubNode=GetElement(xmlItem, "LongId");
        if(xmlSubNode !=null)
        {
            // A LongId replaces the whole key with a new FolderKey that carries only this
            // serverId, so the status GetSyncKey read is dropped.
            FolderKey xmlKey=new FolderKey();
            xmlKey.serverId=GetElementValue(xmlSubNode);
            szRecord.m_key=xmlKey;
        }


        // Every parsed result is passed on with the SYNC_EXISTS action, whatever the reply
        // contained.
        TransactionRecord(szRecord, SyncAction.SYNC_EXISTS);
    }

    /**
     * Reads the top-level results of a record reply, using the document that ResponseReader stored
     * in xmlResponse.
     */
    @Override
    protected void ResponseInterpret()
    {
        Element xmlSubNode=null;

        if(xmlResponse == null)
            return;

        // SyncKeyElement receives the new sync key, and the requests built after this use it.
        xmlSubNode=GetElement(xmlResponse, "SyncKey");
        if(xmlSubNode != null)
            SyncKeyElement(GetElementValue(xmlSubNode));

        xmlSubNode=GetElement(xmlResponse, "Status");
        if(xmlSubNode != null)
            m_nStatus=GetElementInteger(xmlSubNode, 0);
        else
            m_nStatus=SyncStatus.SUCCESS.ordinal();

        // Loop through the objects and load them into memory
        NodeList xmlItems=xmlResponse.getElementsByTagName("Result");

        // getElementsByTagName finds Result elements at any depth. Their count is kept in
        // m_nFetchCount, and each is processed in document order.
        m_nFetchCount=xmlItems.getLength();
        for(int i=0; i < m_nFetchCount; i++)
            ResponseRecords((Element)xmlItems.item(i), m_nIndex);

        xmlSubNode=GetElement(xmlResponse, "Response");
        if(xmlSubNode != null)
        {
            Element xmlStore=GetElement(xmlSubNode, "Store");
            if(xmlStore != null)
            {
                // Range and Total are read only from Response then Store. If either level is
                // missing, m_SerachRange and m_nTotal keep their previous values.
                xmlSubNode=GetElement(xmlStore, "Range");
                if(xmlSubNode != null)
                    m_SerachRange=GetRange(GetElementValue(xmlSubNode));

                xmlSubNode=GetElement(xmlStore, "Total");
                if(xmlSubNode != null)
                    m_nTotal= GetElementInteger(xmlSubNode, 0);
            }
        }
    }

    /**
     * Parses a reply and dispatches on m_nRequestType. Request types other than the three listed
     * only parse and store the document. xmlResponse is assigned only after a successful parse, so
     * a malformed reply leaves the previous document in place. Any exception, whether from parsing
     * or interpreting, is reported through ExceptionMessage with code 0 and the method returns.
     */
    @Override
    protected void ResponseReader(String szXml)
    {
        Document xmlDoc = null;

        try
        {
            String szMain=szXml;

            if(m_bMailConvert)
            {
                // replaceAll takes a regular expression, but these patterns contain no special
                // characters and match literally. Entities appear only in text and attribute
                // values, so masking leaves the element structure intact, and the parser keeps
                // "!lt;" as plain text for ConvertHtmlToString to restore.
                szMain = szMain.replaceAll("&lt;", "!lt;");
                szMain = szMain.replaceAll("&gt;", "!gt;");
            }

            DocumentBuilderFactory tDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Keep external entities in server responses from being resolved.
            tDocumentBuilderFactory.setExpandEntityReferences(false);
            try
            {
                tDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                tDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ex)
            {
                // The platform parser does not offer these features.
            }
            DocumentBuilder tDocumentBuilder = tDocumentBuilderFactory.newDocumentBuilder();
            // The masked string is encoded as UTF-8 bytes, so the parser reads it as UTF-8.
            xmlDoc = tDocumentBuilder.parse(new ByteArrayInputStream(szMain.getBytes("utf-8")));

            xmlResponse = xmlDoc.getDocumentElement();

            switch (m_nRequestType)
            {
                case RESPONSE_RECORDS:
                    ResponseInterpret();
                    break;
                case RESPONSE_STATUS:
                    ResponseRecordStatus(xmlResponse);
                    break;
                case FETCH_RECORDS:
                    ResponseRecord(xmlResponse);
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            ExceptionMessage(0, ex.toString());
            return;
        }
    }

}
