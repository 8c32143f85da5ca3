/*
 * Builds and parses the XML that the inherited sync client exchanges with the server for
 * MailMessage records. On the outgoing side, the two fetch methods join one fetch fragment per
 * message and post the batch to the "Sync" endpoint. FetchWrite serializes one message's fields,
 * using WriteRecordItem and WriteAttachment for nested recipients and attachments. On the incoming
 * side, GetRecord turns each server element into a MailMessage and hands nested Recipient and
 * Attachment elements to GetRecipient and GetAttachment. Optional fields are written only when
 * non-empty or positive and read only when present, so an absent element leaves the new object's
 * default.
 */
package net.velrirel.framework.sync;

import android.os.Handler;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.mail.activesync.Attachment;
import app.util.DateUtil;
import app.util.ItemType;
import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;
import app.util.SyncRecord;

public class MessageSync extends RestSyncClient
{
	public MessageSync()
	{
		this(null);
	}

	public MessageSync(Handler handle)
	{
		super(handle);
		// Sets the inherited class name field before any request is built from this instance.
		m_szClass = "Message";
	}

	/**
	 * Sends fetches for all listed messages in one POST instead of one request per message. An
	 * empty list returns false without any request. Otherwise it returns true once FetchRecord is
	 * called, whatever that call does.
	 */
	public boolean FetchPushRecords(ArrayList<MailMessage> list)
	{
		if (list.size() == 0)
			return false;

		// Clears the inherited action state before the fetch is issued.
		m_nActionSync = SyncAction.SYNC_NONE;
		StringBuilder strBuild = new StringBuilder(1024);
		
		for (int i = 0; i < list.size(); i++) {
			MailMessage message = list.get(i);
			strBuild.append(GetXmlFetch(message.m_key.serverId));
		}
		
		FetchRecord(GetConnectUrl("Sync"), "POST", RestStream(strBuild.toString()));

		return true;
	}

	/**
	 * Same batching as FetchPushRecords, but each fragment also carries the szGroupID argument
	 * together with the message's own szGroupID.
	 */
	public boolean FetchGroupRecords(String szGroupID, ArrayList<MailMessage> list)
	{
		if (list.size() == 0)
			return false;

		m_nActionSync = SyncAction.SYNC_NONE;
		StringBuilder strBuild = new StringBuilder(1024);

		for (int i = 0; i < list.size(); i++) {
			MailMessage message = list.get(i);
			strBuild.append(GetXmlDefineFetch(szGroupID, message.m_key.serverId, message.szGroupID));
		}

		FetchRecord(GetConnectUrl("Sync"), "POST", RestStream(strBuild.toString()));

		return true;
	}
	
	/**
	 * Emits a ServerId element and, only when serverId is non-empty, a ClientId element holding
	 * the key's parentId. For an empty serverId the result is
	 * "<Delete><ServerId></ServerId></Delete>".
	 */
	@Override
	public String GetXmlDelete(SyncRecord itemRecord)
	{
		StringBuilder strBuild = new StringBuilder(1024);
		
		strBuild.append("<Delete>");
		
		strBuild.append("<ServerId>");
		strBuild.append(itemRecord.m_key.serverId);
		strBuild.append("</ServerId>");

		if (!StringUtils.isEmpty(itemRecord.m_key.serverId)) {
			strBuild.append("<ClientId>");
			strBuild.append(itemRecord.m_key.parentId);
			strBuild.append("</ClientId>");
		}
		
		strBuild.append("</Delete>");
		
		return strBuild.toString();
	}
		
	/**
	 * Nick and Name are XML-escaped and omitted when empty. Exit is written only when bExit is
	 * true, so when present it always holds 1. A recipient with nothing set still yields
	 * "<Recipient></Recipient>".
	 */
	protected String WriteRecordItem(Segment2 item)
	{
		String draftItem = "";
		draftItem += "<Recipient>";
		if (!StringUtils.isEmpty(item.szNick)) {
			draftItem += "<Nick>";
			draftItem += StringUtils.escapeXml(item.szNick);
			draftItem += "</Nick>";
		}

		if (!StringUtils.isEmpty(item.szName)) {
			draftItem += "<Name>";
			draftItem += StringUtils.escapeXml(item.szName);
			draftItem += "</Name>";
		}
		
		if (item.bExit) {
			draftItem += "<Exit>";
			draftItem += String.format("%d", item.bExit ? 1 : 0);
			draftItem += "</Exit>";
		}

		draftItem += "</Recipient>";
		
		return draftItem;
	}

	/**
	 * DataSize appears only for a positive estimatedSize, so zero or an unknown size is left out.
	 * DisplayName is escaped, while ContentType is written exactly as stored.
	 */
	protected String WriteAttachment(Attachment item)
	{
		String draftItem = "";
		draftItem += "<Attachment>";
		if (item.estimatedSize > 0) {
			draftItem += "<DataSize>";
			draftItem += String.format("%d", item.estimatedSize);
			draftItem += "</DataSize>";
		}

		if (!StringUtils.isEmpty(item.displayName)) {
			draftItem += "<DisplayName>";
			draftItem += StringUtils.escapeXml(item.displayName);
			draftItem += "</DisplayName>";
		}
		
		if (!StringUtils.isEmpty(item.contentType)) {
			draftItem += "<ContentType>";
			draftItem += item.contentType;
			draftItem += "</ContentType>";
		}
		
		draftItem += "</Attachment>";
		
		return draftItem;
	}

	/**
	 * Returns only the inner field elements with no enclosing element, and casts the record to
	 * MailMessage, so another SyncRecord type throws ClassCastException. MessageType is always
	 * written, even when it is 0. CreationDate is skipped when null or equal to
	 * DateUtil.EMPTY_DATE, and its pattern matches the one GetRecord parses.
	 */
	@Override
	public String FetchWrite(SyncRecord model)
	{
		String draftItem = "";
		MailMessage postItem = (MailMessage) model;
		
		if (!StringUtils.isEmpty(postItem.szSubject)) {
			draftItem += "<Subject>";
			draftItem += postItem.szSubject;
			draftItem += "</Subject>";
		}

		if (!StringUtils.isEmpty(postItem.szMessage)) {
			draftItem += "<Message>";
			draftItem += postItem.szMessage;
			draftItem += "</Message>";
		}
		
		if (postItem.dtCreate != null && postItem.dtCreate != DateUtil.EMPTY_DATE) {
			draftItem += "<CreationDate>";
			draftItem += GetDateTimeString(postItem.dtCreate, "yyyyMMdd'T'HHmmss'Z'");
			draftItem += "</CreationDate>";
		}
		
		if (!StringUtils.isEmpty(postItem.From.szName)) {
			draftItem += "<Name>";
			draftItem += StringUtils.escapeXml(postItem.From.szName);
			draftItem += "</Name>";
		}
		
		if (!StringUtils.isEmpty(postItem.From.szNick)) {
			draftItem += "<Nick>";
			draftItem += StringUtils.escapeXml(postItem.From.szNick);
			draftItem += "</Nick>";
		}
		
		draftItem += "<MessageType>";
		draftItem += String.format("%d", postItem.nMessageType);
		draftItem += "</MessageType>";
		
		if (!StringUtils.isEmpty(postItem.szMessageID)) {
			draftItem += "<MessageID>";
			draftItem += postItem.szMessageID;
			draftItem += "</MessageID>";
		}
		
		if (!StringUtils.isEmpty(postItem.szGroupID)) {
			draftItem += "<GroupID>";
			draftItem += postItem.szGroupID;
			draftItem += "</GroupID>";
		}
		
		if (!StringUtils.isEmpty(postItem.szParentID)) {
			draftItem += "<ParentID>";
			draftItem += postItem.szParentID;
			draftItem += "</ParentID>";
		}
		
		if (!StringUtils.isEmpty(postItem.szLinkID)) {
			draftItem += "<LinkID>";
			draftItem += postItem.szLinkID;
			draftItem += "</LinkID>";
		}

		// Only positive organize IDs are sent, so 0 means none.
		if (postItem.nOrganizeID > 0) {
			draftItem += "<OrganizeID>";
			draftItem += postItem.nOrganizeID;
			draftItem += "</OrganizeID>";
		}
		
		// Level carries nCount only for bulletin notifications. GetRecord reads nCount back from
		// Level, Confirm or UnRead.
		if (postItem.NotifyType == ItemType.BULLETIN_TYPE.ordinal()) {
			draftItem += "<Level>";
			draftItem += postItem.nCount;
			draftItem += "</Level>";
		}
		
		// The Recipients and Attachments wrappers are emitted only for non-empty lists, so an
		// empty list produces no element at all.
		if (postItem.ToArray.size() > 0) {
			draftItem += "<Recipients>";
			for (int i = 0; i < postItem.ToArray.size(); i++) {
				draftItem += WriteRecordItem(postItem.ToArray.get(i));
			}
			draftItem += "</Recipients>";
		}
		
		if (postItem.Attachments.size() > 0) {
			draftItem += "<Attachments>";
			for (int i = 0; i < postItem.Attachments.size(); i++) {
				draftItem += WriteAttachment(postItem.Attachments.get(i));
			}
			draftItem += "</Attachments>";
		}
		
		return draftItem;
	}

	/**
	 * Reads one Attachment element. Any missing child leaves that field at the Attachment default.
	 * Description is stored in contentLocation.
	 */
	public Attachment GetAttachment(Element childNode)
	{
		Attachment attachItem = new Attachment();
		Element itemNode = GetElement(childNode, "DataSize");
		if (itemNode != null)
			attachItem.estimatedSize = GetElementInteger(itemNode, 0);
		
		// FileReference must be read before DisplayName, because the display-name fallback below
		// depends on it.
		itemNode = GetElement(childNode, "FileReference");
		if (itemNode != null)
			attachItem.fileReference = GetElementValue(itemNode);
		
		itemNode = GetElement(childNode, "DisplayName");
		if (itemNode != null)
			attachItem.displayName = GetElementValue(itemNode);
		else if (!StringUtils.isEmpty(attachItem.fileReference)) {
			// Fall back to the last path segment of the file reference
			int pos = attachItem.fileReference.lastIndexOf('/');
			// A pos of -1 (no slash) or 0 (leading slash only) keeps the whole reference. For
			// "docs/a.pdf", pos is 4 and the name becomes "a.pdf". For "/a.pdf" the name stays
			// "/a.pdf".
			if (pos <= 0)
				attachItem.displayName = attachItem.fileReference;
			else
				attachItem.displayName = attachItem.fileReference.substring(pos + 1);
		}
		
		itemNode = GetElement(childNode, "Description");
		if (itemNode != null)
			attachItem.contentLocation = GetElementValue(itemNode);
		
		return attachItem;
	}

	/**
	 * Exit becomes true for any value above 0, so 0, a missing element or an unparsable value
	 * (default 0) all mean false. LastId is stored as nSerialID.
	 */
	public Segment2 GetRecipient(Element childNode)
	{
		Segment2 receiItem = new Segment2();
		Element recItem = GetElement(childNode, "Nick");
		if (recItem != null)
			receiItem.szNick = GetElementValue(recItem);

		recItem = GetElement(childNode, "Name");
		if (recItem != null)
			receiItem.szName = GetElementValue(recItem);
		
		recItem = GetElement(childNode, "Role");
		if (recItem != null)
			receiItem.nRole = GetElementInteger(recItem, 0);
		
		recItem = GetElement(childNode, "Exit");
		if (recItem != null)
			receiItem.bExit = GetElementInteger(recItem, 0) > 0;
		
		recItem = GetElement(childNode, "LastId");
		if (recItem != null)
			receiItem.nSerialID = GetElementInteger(recItem, 0);
		
		return receiItem;
	}

	/**
	 * The sync key is always taken from the element. Every other field is read only inside
	 * ApplicationData, so without it the message holds just its key and defaults.
	 */
	@Override
	protected SyncRecord GetRecord(Element childNode)
	{
		MailMessage messItem = new MailMessage();
		messItem.m_key = GetSyncKey(childNode);

		Element appItem;
		Element dataItem = null;
		appItem = GetElement(childNode, "ApplicationData");
		if (appItem != null) {

			dataItem = GetElement(appItem, "Type");
			if (dataItem != null)
				messItem.NotifyType = GetElementInteger(dataItem, 0);

			dataItem = GetElement(appItem, "Name");
			if (dataItem != null)
				messItem.From.szName = GetElementValue(dataItem);

			dataItem = GetElement(appItem, "Nick");
			if (dataItem != null)
				messItem.From.szNick = GetElementValue(dataItem);

			dataItem = GetElement(appItem, "Recipients");
			if (dataItem != null) {
				// getElementsByTagName matches descendants at any depth, not only direct children.
				// Recipients are appended in document order.
				NodeList subItem = dataItem.getElementsByTagName("Recipient");
				for (int i = 0; i < subItem.getLength(); i++) {
					Segment2 destiItem = GetRecipient((Element) subItem.item(i));
					messItem.ToArray.add(destiItem);
				}
			}

			dataItem = GetElement(appItem, "Attachments");
			if (dataItem != null) { 
				NodeList subItem = dataItem.getElementsByTagName("Attachment");
				for (int i = 0; i < subItem.getLength(); i++) {
					Attachment attachItem = GetAttachment((Element) subItem.item(i));
					messItem.Attachments.add(attachItem);
				}
			}

			// MessageType wins over AgentType when both are present.
			dataItem = GetElement(appItem, "MessageType");
			if (dataItem == null)
				dataItem = GetElement(appItem, "AgentType");
			if (dataItem != null)
				messItem.nMessageType = GetElementInteger(dataItem, 0);

			dataItem = GetElement(appItem, "Subject");
			if (dataItem != null)
				messItem.szSubject = GetElementValue(dataItem);
			
			dataItem = GetElement(appItem, "Message");
			if (dataItem != null)
				messItem.szMessage = GetElementValue(dataItem);
			
			dataItem = GetElement(appItem, "CreationDate");
			if (dataItem != null)
				messItem.dtCreate = GetDateTimeParser(GetElementValue(dataItem), "yyyyMMdd'T'HHmmss'Z'");
			
			dataItem = GetElement(appItem, "MessageID");
			if (dataItem != null)
				messItem.szMessageID = GetElementValue(dataItem);
			
			dataItem = GetElement(appItem, "GroupID");
			if (dataItem != null)
				messItem.szGroupID = GetElementValue(dataItem);
			
			dataItem = GetElement(appItem, "OrganizeID");
			if (dataItem != null)
				messItem.nOrganizeID = GetElementInteger(dataItem, 0);
			
			dataItem = GetElement(appItem, "LinkID");
			if (dataItem != null)
				messItem.szLinkID = GetElementValue(dataItem);

			// ParentID is preferred, and Sequence is used only when ParentID is absent.
			dataItem = GetElement(appItem, "ParentID");
			if (dataItem == null)
				dataItem = GetElement(appItem, "Sequence");
			if (dataItem != null)
				messItem.szParentID = GetElementValue(dataItem);

			// The first element found among Level, Confirm and UnRead, in that order, fills
			// nCount, and later alternatives are ignored.
			dataItem = GetElement(appItem, "Level");
			if (dataItem == null)
				dataItem = GetElement(appItem, "Confirm");
			if (dataItem == null)
				dataItem = GetElement(appItem, "UnRead");
			if (dataItem != null)
				messItem.nCount = GetElementInteger(dataItem, 0);

			dataItem = GetElement(appItem, "RecordSyncKey");
			if (dataItem != null)
				messItem.szRecordSyncID = GetElementValue(dataItem);
		}

		return messItem;
	}
}
