/*
 * Posts a score assignment wrapped in a Settings document to the "Score" endpoint and turns the
 * reply into a GroupRating. PostMemberScoreAssign stores the request and sets the setting type to
 * bulletin before calling RequestRecord. ResponseRecordStatus later reads that type to route the
 * reply to BulletinScoreResponse. That handler starts from requestRecord.Clone(), overlays status
 * and score fields, then calls TransactionRecord. A second post before the reply arrives
 * overwrites requestRecord and m_nSettingType.
 */
package net.velrirel.framework.sync;

import android.os.Handler;
import android.util.Log;

import org.w3c.dom.Element;

import app.util.RestSyncClient;
import app.util.StringUtils;
import app.util.SyncAction;

public class SettingSync extends RestSyncClient
{
	/**
	 * Response status integers are compared with these ordinals, so SUCCESS matches 1 and the
	 * constant order must not change.
	 */
	public enum StatusCode
	{
		NONE,
		SUCCESS,
		PROTOCOL_ERROR,
		ACCESS_DENIED,
		SERVICE_UNABAILABLE,
		INVALID_ARGUMENTS,
		CONFLICT_ARGUMENTS,
		DENIED_POLICY,
	}

	public enum SettingType
	{
		NONE_TYPE,
		BULLETIN_TYPE,
		WORKGROUP_TYPE,
	}

	/**
	 * The most recent posted record, used as the base of the response record so that fields the
	 * reply lacks keep their request values.
	 */
	private GroupRating requestRecord;

	public SettingSync(Handler handle)
	{
		super(handle);
	}

	/**
	 * Returns false when the status is not SUCCESS, when restHander is null, or when the element
	 * is not Estimate or its first child is not Set. A Status inside Set overrides the status
	 * passed in.
	 */
	private boolean BulletinScoreResponse(final Element childNode, int nStatus)
	{
		Log.d(".............", String.format("Response %d", 4));
		if (nStatus != StatusCode.SUCCESS.ordinal())
			return false;

		if (restHander == null)
			return false;

		// Falls back to a new GroupRating when no request was stored.
		GroupRating record = requestRecord!= null
				? requestRecord.Clone()
				: new GroupRating();
		
		record.nSyncType = m_nActionSync;
		record.m_key.status = nStatus;
		
		Log.d(".............", String.format("Response %d", 5));
		if (!GetNodeCompare(childNode, "Estimate", false))
			return false;
			
		Log.d(".............", String.format("Response %d", 6));
		Element itemNode = (Element)childNode.getFirstChild();
		
		if (!GetNodeCompare(itemNode, "Set", false))
			return false;

		Element portItem = GetElement(itemNode, "Status");
		if (portItem != null)
			record.m_key.status = GetElementInteger(portItem, 0);

		portItem = GetElement(itemNode, "TotalScore");
		if (portItem != null)
			record.nTotalScore = GetElementInteger(portItem, 0);

		portItem = GetElement(itemNode, "ScorePaticiants");
		if (portItem != null)
			record.nScorePaticiant = GetElementInteger(portItem, 0);
	
		Log.d(".............", String.format("Response %d", 7));
		TransactionRecord(record, record.nSyncType);

		return true;
	}

	/**
	 * Builds Estimate/Set with Class set to targetID and DestinationID set to the record's server
	 * id. Comment is escaped and omitted when empty, and Reserved is sent only when positive.
	 */
	protected String GetXmlMemberScoreAssignSetting(GroupRating record, String targetID, int nDataSync)
	{
		StringBuilder strBuild = new StringBuilder(1024);

		strBuild.append("<Estimate>");
		strBuild.append("<Set>");

		strBuild.append("<Class>");
		strBuild.append(targetID);
		strBuild.append("</Class>");

		strBuild.append("<DataSync>");
		strBuild.append(String.format("%d", nDataSync));
		strBuild.append("</DataSync>");			

		strBuild.append("<Type>");
		strBuild.append(String.format("%d", record.nType));
		strBuild.append("</Type>");

		strBuild.append("<Score>");
		strBuild.append(String.format("%d", record.nScore));
		strBuild.append("</Score>");

		strBuild.append("<DestinationID>");
		strBuild.append(record.m_key.serverId);
		strBuild.append("</DestinationID>");

		if (!StringUtils.isEmpty(record.szComment)) {
			strBuild.append("<Comment>");
			strBuild.append(StringUtils.escapeXml(record.szComment));
			strBuild.append("</Comment>");
		}

		if (record.nReserved > 0) {
			strBuild.append("<Reserved>");
			strBuild.append(record.nReserved);
			strBuild.append("</Reserved>");
		}

		strBuild.append("</Set>");
		strBuild.append("</Estimate>");

		return strBuild.toString();
	}

	protected SettingType m_nSettingType = SettingType.NONE_TYPE;

	/**
	 * The type and requestRecord are set before RequestRecord so the response handler can read
	 * them. The request is sent as an update.
	 */
	public void PostMemberScoreAssign(GroupRating record, String targetID, int nDataSync)
	{
		m_nSettingType = SettingType.BULLETIN_TYPE;
		requestRecord = record;
		RequestRecord(GetConnectUrl("Score"), "POST", SettingStream(GetXmlMemberScoreAssignSetting(record, targetID, nDataSync)), SyncAction.SYNC_UPDATE);
	}

	/**
	 * Ignores a null root or one not named Settings. A missing Status keeps the previous
	 * m_nStatus. NONE_TYPE matches no case and does nothing.
	 */
	@Override
	protected void ResponseRecordStatus(Element childNode)
	{
		// Check Error
		if (childNode == null)
			return;
		
		Log.d(".............", String.format("Response %d", 1));
		if (!GetNodeCompare(childNode, "Settings", false))
			return;
		
		Log.d(".............", String.format("Response %d", 2));
		Element itemNode = GetElement(childNode, "Status");
		if (itemNode != null)
			m_nStatus = GetElementInteger(itemNode, 0);
		
		Log.d(".............", String.format("Response %d", 3));
		switch (m_nSettingType) {
		case BULLETIN_TYPE:
		case WORKGROUP_TYPE:
			// The reply payload is taken from the root's last child.
			Element childItem = (Element) childNode.getLastChild();
			BulletinScoreResponse(childItem, m_nStatus);
			break;
		}
	}

	/**
	 * Wraps a fragment in an XML declaration and a Settings root, the same root name that
	 * ResponseRecordStatus requires in replies.
	 */
	public String SettingStream(String nodeStream)
	{
		StringBuilder strBuild = new StringBuilder(1024);
		strBuild.append("<?xml version=\"1.0\"?>");
		strBuild.append("<Settings>");
		strBuild.append(nodeStream);
		strBuild.append("</Settings>");
		return strBuild.toString();
	}

	protected SettingType SettingType(Element childNode)
	{
		SettingType nSync = SettingType.NONE_TYPE;
		if (childNode.getNodeName().equals("Estimate"))
			nSync = SettingType.NONE_TYPE;

		return nSync;
	}
}
