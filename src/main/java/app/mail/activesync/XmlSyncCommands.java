/*
 * Builds the XML text sent for a mail sync request and reads the server's reply back into sync
 * records. SendRecord wraps one record's command in a Sync, Collections and Collection envelope
 * and stores the action named by the command in m_nDataSync. ResponseRecordStatus later reads that
 * same field to choose which reply elements it hands to GetRecord and TransactionRecord, so a
 * reply is handled against the action of the last SendRecord call. FetchWrite turns a Message2
 * into a flat run of elements, using the Write helpers for attachments, tags, body and flag, and
 * two subclass hooks for previews and others.
 */
package app.mail.activesync;

import android.os.Handler;
import android.util.Log;

import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class XmlSyncCommands extends RestSyncClient {
    /**
     * Action of the most recent SendRecord call, SYNC_NONE until then; GetCommand and
     * ResponseRecordStatus both read it, so a reply should be processed only after its matching
     * SendRecord.
     */
    protected SyncAction m_nDataSync = SyncAction.SYNC_NONE;
    /**
     * Statuses are compared by ordinal with m_nStatus: NONE is 0 and SUCCESS is 1, which is the
     * value taken when a reply has no Status element.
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

    public XmlSyncCommands() {
        this(null);
    }

    public XmlSyncCommands(Handler runResult) {
        super(runResult);
    }

    /**
     * Only the sync key is read from the element; every other Message2 field keeps its default
     * value.
     */
    @Override
    protected SyncRecord GetRecord(Element record) {
        SyncRecord result = new Message2();
        result.m_key = GetSyncKey(record);
        return result;
    }

    /**
     * Only the argument is null-checked; the SyncKey, Status and record elements are all looked up
     * in xmlResponse, the whole reply, not inside collectionItem.
     */
    @Override
    protected void ResponseRecordStatus(Element collectionItem) {
        if ( collectionItem == null ) return;

        // When the reply carries a SyncKey, its text goes to SyncKeyElement before any record is
        // processed.
        Element synckey = GetElement(xmlResponse, "SyncKey");
        if ( synckey != null ) {
            SyncKeyElement(GetElementValue(synckey));
        }

        Element status = GetElement(xmlResponse, "Status");
        // A missing Status counts as SUCCESS (ordinal 1); a present one is read as an integer,
        // with 0 given as the fallback.
        m_nStatus = (status != null)? GetElementInteger(status, 0): StatusCode.SUCCESS.ordinal();
        // The element name to collect comes from m_nDataSync; for example, after an Add request a
        // reply with two Add elements gives two TransactionRecord calls with SYNC_CREATE.
        String strCommand = GetCommand(m_nDataSync);
        NodeList arrRecords = xmlResponse.getElementsByTagName(strCommand);

        int count = 0;

        // getElementsByTagName searches all descendants, so matching elements anywhere in the
        // reply are included, in document order.
        for (int i = 0; i < arrRecords.getLength(); i++){
            SyncRecord record = GetRecord((Element) arrRecords.item(i));
            TransactionRecord(record, m_nDataSync);
            count++;
        }

        // m_nActionSync reports the request's action only when at least one record was passed on;
        // otherwise it is reset to SYNC_NONE.
        m_nActionSync = (count > 0)? m_nDataSync: SyncAction.SYNC_NONE;
    }

    /**
     * Maps the four command names to actions by exact, case-sensitive comparison; any other name,
     * such as add in lower case, gives SYNC_NONE, and a null name throws NullPointerException.
     */
    protected SyncAction GetDataType(String dataName) {
        SyncAction result = SyncAction.SYNC_NONE;

        if ( dataName.compareTo("Add") == 0 ) result = SyncAction.SYNC_CREATE;
        else if ( dataName.compareTo("Change") == 0 ) result = SyncAction.SYNC_UPDATE;
        else if ( dataName.compareTo("Delete") == 0 ) result = SyncAction.SYNC_DELETE;
        else if ( dataName.compareTo("Fetch") == 0 ) result = SyncAction.SYNC_EXISTS;

        return result;
    }

    /**
     * The name is chosen from the m_nDataSync field; any action other than the four, SYNC_NONE
     * included, falls back to Add.
     */
    protected String GetCommand(SyncAction dataSync) {
        String result = "Add";

        if ( m_nDataSync == SyncAction.SYNC_CREATE ) result = "Add";
        else if ( m_nDataSync == SyncAction.SYNC_UPDATE ) result = "Change";
        else if ( m_nDataSync == SyncAction.SYNC_DELETE ) result = "Delete";
        else if ( m_nDataSync == SyncAction.SYNC_EXISTS ) result = "Fetch";

        return result;
    }

    /**
     * Builds the whole Sync request for one record; Class, SyncKey and CollectionId are inserted
     * as they stand, without escaping, and a null field appears as the text null.
     */
    public String SendRecord(Message2 record, String dataName) {
        String result = "";

        result += "<?xml version=\"1.0\"?>";
        result += "<Sync>";
        result += "<Collections>";
        result += "<Collection>";
        result += "<Class>";
        result += m_szClass;
        result += "</Class>";
        result += "<SyncKey>";
        result += m_szSyncKey;
        result += "</SyncKey>";
        result += "<CollectionId>";
        result += m_szCollectionId;
        result += "</CollectionId>";
        result += "<Commands>";
        // m_nDataSync is set here so that ResponseRecordStatus can later find the element name to
        // collect; an unknown dataName leaves it at SYNC_NONE, which GetCommand then treats as
        // Add.
        m_nDataSync = GetDataType(dataName);
        result += GetXmlRecord(record, dataName);
        result += "</Commands>";
        // GetChanges and MoreAvailable are always sent as 0.
        result += "<GetChanges>" + "0" + "</GetChanges>";
        result += "<MoreAvailable>" + "0" + "</MoreAvailable>";
        result += "</Collection>";
        result += "</Collections>";
        result += "</Sync>";

        return result;
    }

    /**
     * Display name, file reference and content type are written only when non-empty; Method and
     * EstimatedDataSize are always written as decimal integers, and the other fields are not
     * written at all.
     */
    private String WriteAttachment(Attachment attachment) {
        String result = "<Attachment>";

        // A null attachment adds nothing, not even an empty Attachment element.
        if ( attachment == null ) return "";
        if ( !StringUtils.isEmpty(attachment.displayName) ) {
            result += "<DisplayName>";
            result += attachment.displayName;
            result += "</DisplayName>";
        }
        if ( !StringUtils.isEmpty(attachment.fileReference) ) {
            result += "<FileReference>";
            result += attachment.fileReference;
            result += "</FileReference>";
        }
        if ( !StringUtils.isEmpty(attachment.contentType) ) {
            result += "<ContentType>";
            result += attachment.contentType;
            result += "</ContentType>";
        }
        result += "<Method>";
        result += String.format("%d", attachment.method);
        result += "</Method>";
        result += "<EstimatedDataSize>";
        result += String.format("%d", attachment.estimatedSize);
        result += "</EstimatedDataSize>";
        result += "</Attachment>";

        return result;
    }

    /**
     * Emits nothing when the body is null or its content is empty; otherwise type and estimated
     * size are written as decimals and the content is inserted without escaping.
     */
    protected String WriteBodyReference(Body body) {
        String result = "";

        if ( body != null && !StringUtils.isEmpty(body.content) ) {
            result += "<Body>";
            result += "<Type>";
            result += String.format("%d", body.type);
            result += "</Type>";
            result += "<EstimatedDataSize>";
            result += String.format("%d", body.estimatedDataSize);
            result += "</EstimatedDataSize>";
            result += "<Data>";
            result += body.content;
            result += "</Data>";
            result += "</Body>";
        }

        return result;
    }

    /**
     * Needs a non-null flag, since subject and status are read without a check; a null subject is
     * written as the text null.
     */
    public String WriteFlag(Flag flag) {
        String result = "";

        result += "<Flag>";
        result += "<Subject>";
        result += flag.subject;
        result += "</Subject>";
        result += "<Status>";
        result += String.format("%d", flag.status);
        result += "</Status>";
        if ( flag.flagType != null ) {
            result += "<FlagType>";
            result += flag.flagType;
            result += "</FlagType>";
        }
        // Each date is skipped when null or when it is the very DateUtil.EMPTY_DATE object; the
        // check compares references, so an equal but separate Date is still written, in the
        // compact date, T, time, Z pattern.
        if ( flag.dateCompleted != null && flag.dateCompleted != DateUtil.EMPTY_DATE) {
            result += "<DateCompleted>";
            result += GetDateTimeString(flag.dateCompleted, "yyyyMMdd'T'HHmmss'Z'");
            result += "</DateCompleted>";
        }
        if ( flag.completeTime != null && flag.completeTime != DateUtil.EMPTY_DATE) {
            result += "<CompleteTime>";
            result += GetDateTimeString(flag.completeTime, "yyyyMMdd'T'HHmmss'Z'");
            result += "</CompleteTime>";
        }
        if ( flag.startDate != null && flag.startDate != DateUtil.EMPTY_DATE) {
            result += "<StartDate>";
            result += GetDateTimeString(flag.startDate, "yyyyMMdd'T'HHmmss'Z'");
            result += "</StartDate>";
        }
        if ( flag.dueDate != null && flag.dueDate != DateUtil.EMPTY_DATE) {
            result += "<DueDate>";
            result += GetDateTimeString(flag.dueDate, "yyyyMMdd'T'HHmmss'Z'");
            result += "</DueDate>";
        }
        if ( flag.utcStartDate != null && flag.utcStartDate != DateUtil.EMPTY_DATE) {
            result += "<UtcStartDate>";
            result += GetDateTimeString(flag.utcStartDate, "yyyyMMdd'T'HHmmss'Z'");
            result += "</UtcStartDate>";
        }
        if ( flag.utcEndDate != null && flag.utcEndDate != DateUtil.EMPTY_DATE) {
            result += "<UtcEndDate>";
            result += GetDateTimeString(flag.utcEndDate, "yyyyMMdd'T'HHmmss'Z'");
            result += "</UtcEndDate>";
        }
        // ReminderTime sits inside this branch, so a reminder time is written only when
        // reminderSet is true.
        if ( flag.reminderSet ) {
            result += "<ReminderSet>";
            result += "1";
            result += "</ReminderSet>";
            if ( flag.reminderTime != null && flag.reminderTime != DateUtil.EMPTY_DATE) {
                result += "<ReminderTime>";
                result += GetDateTimeString(flag.reminderTime, "yyyyMMdd'T'HHmmss'Z'");
                result += "</ReminderTime>";
            }
        }
        if ( flag.ordinalDate != null && flag.ordinalDate != DateUtil.EMPTY_DATE) {
            result += "<OrdinalDate>";
            result += GetDateTimeString(flag.ordinalDate, "yyyyMMdd'T'HHmmss'Z'");
            result += "</OrdinalDate>";
        }
        if ( flag.subOrdinalDate != null && flag.subOrdinalDate != DateUtil.EMPTY_DATE) {
            result += "<SubOrdinalDate>";
            result += GetDateTimeString(flag.subOrdinalDate, "yyyyMMdd'T'HHmmss'Z'");
            result += "</SubOrdinalDate>";
        }
        if ( flag.contentClass != null ) {
            result += "<ContentClass>";
            result += flag.contentClass;
            result += "</ContentClass>";
        }
        // A nativeBodyType of 0 counts as unset and is left out.
        if ( flag.nativeBodyType != 0 ) {
            result += "<NativeBodyType>";
            result += String.format("%d", flag.nativeBodyType);
            result += "</NativeBodyType>";
        }
        result += "</Flag>";

        return result;
    }

    /**
     * Subclasses return the markup for one preview record; FetchWrite joins the results inside a
     * Previews element.
     */
    protected abstract String WritePreview(SyncRecord record);

    /**
     * Subclasses return the markup for one other record; FetchWrite joins the results inside an
     * Others element.
     */
    protected abstract String WriteOther(SyncRecord record);

    /**
     * SerialID and Type appear only when the key has a non-empty serverId, while Status and Value
     * are always written; the value goes in unescaped, so a null value becomes the text null.
     */
    protected String WriteTag(SyncTag tag) {
        String result = "";

        Log.d("........", String.format("WriteTag %s", tag.m_key.serverId));

        result += "<Tag>";
        if ( !StringUtils.isEmpty(tag.m_key.serverId) ) {
            result += "<SerialID>";
            result += tag.m_key.serverId;
            result += "</SerialID>";
            result += "<Type>";
            result += String.format("%d", tag.type);
            result += "</Type>";
        }
        result += "<Status>";
        result += String.format("%d", tag.m_key.status);
        result += "</Status>";
        result += "<Value>";
        result += tag.value;
        result += "</Value>";
        result += "</Tag>";

        return result;
    }

    /**
     * Both parts give a quoted name followed by the address in entity-encoded angle brackets, e.g.
     * Ann and a@b give "Ann" &lt;a@b&gt;; one part alone gives just that part, and neither gives
     * an empty string. Each part passes through escapeXml first, and a null recipient throws
     * NullPointerException.
     */
    protected String MakeRecipient(Recipient from) {
        if (  !StringUtils.isEmpty(from.displayName) && !StringUtils.isEmpty(from.emailAddress) ) {
            return String.format("\"%s\" &lt;%s&gt;", StringUtils.escapeXml(from.displayName), StringUtils.escapeXml(from.emailAddress));
        }
        else if ( !StringUtils.isEmpty(from.displayName) ) {
            return String.format("\"%s\"", StringUtils.escapeXml(from.displayName));
        }
        else if ( !StringUtils.isEmpty(from.emailAddress) ) {
            return String.format("&lt;%s&gt;", StringUtils.escapeXml(from.emailAddress));
        }
        return "";
    }

    /**
     * Same formatting as the Recipient overload, taking the two strings directly; GetRecipients
     * uses this form.
     */
    protected String MakeRecipient(String strDisplay, String strEmail) {
        if (  !StringUtils.isEmpty(strDisplay) && !StringUtils.isEmpty(strEmail) ) {
            return String.format("\"%s\" &lt;%s&gt;", StringUtils.escapeXml(strDisplay), StringUtils.escapeXml(strEmail));
        }
        else if ( !StringUtils.isEmpty(strDisplay) ) {
            return String.format("\"%s\"", StringUtils.escapeXml(strDisplay));
        }
        else if ( !StringUtils.isEmpty(strEmail) ) {
            return String.format("&lt;%s&gt;", StringUtils.escapeXml(strEmail));
        }
        return "";
    }

    /**
     * Joins recipients whose type equals nRecipient, skipping other types and entries with neither
     * name nor email. For example, CC recipients Ann with a@b and Bo with no email give "Ann"
     * &lt;a@b&gt;,"Bo".
     */
    protected String GetRecipients(AddressKind nRecipient, ArrayList<Recipient> arrRecps, boolean bCommas) {
        String result = "";

        for ( int i = 0; i < arrRecps.size(); i++ ) {
            Recipient recp = arrRecps.get(i);

            if ( recp.recipientType == nRecipient ) {
                String strRecipient = MakeRecipient(recp.displayName, recp.emailAddress);
                if ( !StringUtils.isEmpty(strRecipient) ) {
                    // OR-split TO recipients are separated by '|', all others by ','
                    if ( nRecipient == AddressKind.TO && recp.splitType == SplitType.ORSPLIT.ordinal() ) {
                        // The bar is added even before the first entry, so an OR-split first TO
                        // recipient makes the result start with a bar.
                        result += "|";
                    }
                    else if ( result.length() > 0 ) result += ",";
                    result += strRecipient;

                    // The break comes only after a recipient is written, so with bCommas false the
                    // first non-empty entry is kept and skipped entries do not end the loop.
                    if ( !bCommas ) break;
                }
            }
        }
        return result;
    }

    /**
     * Writes a Message2 as the fields of a fetch reply, in a fixed element order. The cast throws
     * ClassCastException for any other record type, and sender and the attachments, previews,
     * others and tags lists must be non-null, since each is read without a check.
     */
    @Override
    public String FetchWrite(SyncRecord syncRecord) {
        String result = "";
        String strRecipient;
        Message2 record = (Message2)syncRecord;

        // From is always written, empty when the sender has neither name nor email.
        result += "<From>";
        result += MakeRecipient(record.sender);
        result += "</From>";

        // Passing true keeps every matching recipient; entries whose recipientType differs from
        // the list's kind are left out.
        strRecipient = GetRecipients(AddressKind.TO, record.toRecipients, true);
        if ( !StringUtils.isEmpty(strRecipient) ) {
            result += "<To>";
            result += strRecipient;
            result += "</To>";
        }

        strRecipient = GetRecipients(AddressKind.CC, record.ccRecipients, true);
        if ( !StringUtils.isEmpty(strRecipient) ) {
            result += "<Cc>";
            result += strRecipient;
            result += "</Cc>";
        }

        strRecipient = GetRecipients(AddressKind.REPLYTO, record.replyToRecipients, true);
        if ( !StringUtils.isEmpty(strRecipient) ) {
            result += "<ReplyTo>";
            result += strRecipient;
            result += "</ReplyTo>";
        }

        Log.d("...........", String.format("SUBJECT %s", record.subject));
        if ( !StringUtils.isEmpty(record.subject) ) {
            result += "<Subject>";
            result += record.subject;
            result += "</Subject>";
        }

        // DisplayTo takes the sender's display name, escaped, and is omitted when that name is
        // empty.
        if ( !StringUtils.isEmpty(record.sender.displayName) ) {
            result += "<DisplayTo>";
            result += StringUtils.escapeXml(record.sender.displayName);
            result += "</DisplayTo>";
        }

        // DateReceived is the current time at the moment of writing, with milliseconds, not a
        // value taken from the record.
        result += "<DateReceived>";
        result += GetDateTimeString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        result += "</DateReceived>";

        if ( record.importance == Importance.NORMAL.ordinal() ) {
            result += "<Importance>";
            result += String.format("%d", record.importance);
            result += "</Importance>";
        }

        // Each collection is written only when its list is non-empty, so an empty list produces no
        // wrapper element.
        if (record.attachments.size() > 0 ) {
            result += "<Attachments>";
            for ( int i = 0; i < record.attachments.size(); i++ ) {
                result += WriteAttachment(record.attachments.get(i));
            }
            result += "</Attachments>";
        }

        if (record.previews.size() > 0 ) {
            result += "<Previews>";
            for ( int i = 0; i < record.previews.size(); i++ ) {
                result += WritePreview(record.previews.get(i));
            }
            result += "</Previews>";
        }

        if ( record.others.size() > 0 ) {
            result += "<Others>";
            for ( int i = 0; i < record.others.size(); i++ ) {
                result += WriteOther(record.others.get(i));
            }
            result += "</Others>";
        }
        if ( record.tags.size() > 0  ) {
            result += "<Tags>";
            for ( int i = 0; i < record.tags.size(); i++ ) {
                result += WriteTag(record.tags.get(i));
            }
            result += "</Tags>";
        }
        // WriteBodyReference returns an empty string for a null or empty body, so no Body element
        // appears then.
        result += WriteBodyReference(record.body);


        if ( record.flag != null ) {
            result += WriteFlag(record.flag);
        }
        // The remaining string fields go in unescaped and are skipped when empty; category is
        // written as InternetCPID, preview as LinkID and mimeType as ContentClass.
        if ( !StringUtils.isEmpty(record.messageClass) ) {
            result += "<MessageClass>";
            result += record.messageClass;
            result += "</MessageClass>";
        }

        if ( !StringUtils.isEmpty(record.category) ) {
            result += "<InternetCPID>";
            result += record.category;
            result += "</InternetCPID>";
        }

        if ( !StringUtils.isEmpty(record.preview) ) {
            result += "<LinkID>";
            result += record.preview;
            result += "</LinkID>";
        }

        if ( !StringUtils.isEmpty(record.mimeType) ) {
            result += "<ContentClass>";
            result += record.mimeType;
            result += "</ContentClass>";
        }

        // The numeric fields from here on are written only when greater than zero, so zero and
        // negative values are left out.
        if ( record.lectureType > 0 ) {
            result += "<NativeBodyType>";
            result += String.format("%d", record.lectureType);
            result += "</NativeBodyType>";
        }

        if ( record.categoryId > 0 ) {
            result += "<Category>";
            result += String.format("%d", record.categoryId);
            result += "</Category>";
        }

        if ( record.publishState > 0 ) {
            result += "<Publish>";
            result += String.format("%d", record.publishState);
            result += "</Publish>";
        }

        // Duration is a Date written through the time-only pattern HH:mm:ss.SSS, so only its
        // hour-to-millisecond part is kept.
        if ( record.duration != null ) {
            result += "<Duration>";
            result += GetDateTimeString(record.duration, "HH:mm:ss.SSS");
            result += "</Duration>";
        }

        return result;
    }
}
