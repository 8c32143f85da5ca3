/*
 * Extends the email sync adapter so that parsed messages also carry group, comment, score,
 * recipient, duration and revision data, and builds criteria for bulletin searches. GetRecord lets
 * the base class parse the message first. It then fills a fresh Flags object and extra Message2
 * fields from a Properties element, or from ApplicationData when Properties is absent. Each Post
 * method records the comparison direction in m_bLessThan, wraps the criteria from its builder with
 * SearchStream for the current window, and posts the result.
 */
package net.velrirel.framework.sync;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import org.w3c.dom.Element;

import app.mail.activesync.EmailSyncAdapter;
import app.mail.activesync.Flags;
import app.mail.activesync.Message2;
import app.util.DateUtil;
import app.util.StringUtils;

public class ThumbnailLoader extends EmailSyncAdapter
{
	public ThumbnailLoader()
	{
		this(null);
	}

	public ThumbnailLoader(Handler h)
	{
		super(h);
	}

	@Override
	protected Message2 GetRecord(Element xmlNode)
	{
		Message2 record = super.GetRecord(xmlNode);
		Element properties = GetElement(xmlNode, "Properties");

		// Properties takes precedence; ApplicationData is read only when no Properties element
		// exists.
		if (properties ==null)
		{
			properties = GetElement(xmlNode, "ApplicationData");
		}

		if (properties != null){
			Element xmlElement;

			// Whatever headers the base parse left is replaced here, and tags missing below keep
			// the new Flags defaults.
			record.headers = new Flags();

			xmlElement = GetElement(properties, "GroupID");
			if(xmlElement != null) record.headers.groupId = GetElementInteger(xmlElement,0);
			xmlElement = GetElement(properties, "Comments");
			if(xmlElement != null) record.headers.commentCount = GetElementInteger(xmlElement,0);
			xmlElement = GetElement(properties, "CommentKey");
			if(xmlElement != null) record.headers.commentKey = GetElementLong(xmlElement,0);
			xmlElement = GetElement(properties, "CommentNick");
			if(xmlElement != null) record.headers.commentNick = GetElementValue(xmlElement);
			xmlElement = GetElement(properties, "CommentName");
			if(xmlElement != null) record.headers.commentName = GetElementValue(xmlElement);
			xmlElement = GetElement(properties, "Comment");
			if(xmlElement != null) record.headers.comment = GetElementValue(xmlElement);
			xmlElement = GetElement(properties, "CommentType");
			if(xmlElement != null) record.headers.commentType = GetElementInteger(xmlElement,0);
			xmlElement = GetElement(properties, "ViewCount");
			if(xmlElement != null) record.viewCount = GetElementInteger(xmlElement,0);
			xmlElement = GetElement(properties, "Score");
			if(xmlElement != null) record.headers.score = GetElementInteger(xmlElement,0);
			xmlElement = GetElement(properties, "ScorePaticiants");
			if(xmlElement != null) record.headers.scoreParticipants = GetElementInteger(xmlElement,0);
			xmlElement = GetElement(properties, "TotalScore");
			if(xmlElement != null) record.headers.totalScore = GetElementInteger(xmlElement,0);
			xmlElement = GetElement(properties, "Reserved");
			if(xmlElement != null) record.reserved = GetElementInteger(xmlElement,0);
			xmlElement = GetElement(properties, "RecipientKey");
			if(xmlElement != null) record.headers.recipientKey = GetElementLong(xmlElement,0);
			xmlElement = GetElement(properties, "Recipients");
			if(xmlElement != null) record.headers.recipients = GetElementInteger(xmlElement,0);
			xmlElement = GetElement(properties, "Duration");
			if(xmlElement != null)
			{
				// Duration is parsed as a time of day, for example "00:01:30.500", then converted
				// to UTC and stored in duration.
				record.duration = GetDateTimeParser(GetElementValue(xmlElement), "HH:mm:ss.SSS");
				record.duration = DateUtil.toUtcTime(record.duration);
			}
			xmlElement = GetElement(properties, "DateRevision");
			// Expects year-month-day, a literal T, a time with milliseconds and a literal trailing
			// Z.
			if(xmlElement != null) record.dateRevision = GetDateTimeParser(GetElementValue(xmlElement), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			xmlElement = GetElement(properties, "RecordSyncKey");
			if(xmlElement != null) record.szRecordSyncID = GetElementValue(xmlElement);
		}
		// Runs on every path, including when neither element was found and the record holds only
		// the values from the base parse.
		Log.d("################", String.format("#### QUERY UPDATE record.szRecordSyncID : (%d) %s ####", record.viewCount, record.szRecordSyncID));

		return record;
	}
	/**
	 * Always emits a LessThan or GreaterThan comparison on SequenceId, and an empty szDate still
	 * writes an empty Value. For example, ("42", true) gives
	 * <LessThan><SequenceId><Value>42</Value></SequenceId></LessThan>.
	 */
	protected String GetXmlGroupBulletinSearch(String szDate, boolean bLessThan)
	{
		String str = "";

		if (bLessThan)
		{
			str += "<LessThan>";
		}
		else
		{
			str += "<GreaterThan>";
		}

		str += "<SequenceId>";

		str += "<Value>";
		if (StringUtils.isEmpty(szDate) == false)
		{
			str += TextUtils.htmlEncode(szDate);
		}
		str += "</Value>";

		str += "</SequenceId>";

		if (bLessThan)
		{
			str += "</LessThan>";
		}
		else
		{
			str += "</GreaterThan>";
		}
		return str;
	}
	/**
	 * Each criterion is added only when its string is non-empty, so two empty inputs give an empty
	 * string. szDate is compared against ServerId.
	 */
	protected String GetXmlNickBulletinSearch(String szNick, String szDate, boolean bLessThan)
	{
		String str = "";

		if (StringUtils.isEmpty(szNick) == false)
		{
			str += "<Nickname>";

			str += "<Value>";
			str += TextUtils.htmlEncode(szNick);
			str += "</Value>";

			str += "</Nickname>";
		}
		if (StringUtils.isEmpty(szDate) == false)
		{

			if (bLessThan)
			{
				str += "<LessThan>";
			}
			else
			{
				str += "<GreaterThan>";
			}

			str += "<ServerId>";

			str += "<Value>";
			str += TextUtils.htmlEncode(szDate);
			str += "</Value>";

			str += "</ServerId>";

			if (bLessThan)
			{
				str += "</LessThan>";
			}
			else
			{
				str += "</GreaterThan>";
			}
		}
		return str;
	}
	public void PostGroupBulletinSearch(String szUrl, int nIndex, String szSequenceId, boolean bLessThan)
	{
		// The direction is stored before the stream is built and posted; the window runs from
		// nIndex to nIndex + m_nWindowSize - 1 inclusive.
		m_bLessThan= bLessThan;

		String stream = SearchStream(GetXmlGroupBulletinSearch(szSequenceId, bLessThan), nIndex, nIndex + m_nWindowSize - 1);
		PostSearchRequest(szUrl, stream);
	}
	public void PostNickBulletinSearch(String szUrl, int nIndex, String szNick, String szDate, boolean bLessThan)
	{
		m_bLessThan= bLessThan;

		String stream = SearchStream(GetXmlNickBulletinSearch(szNick, szDate, bLessThan), nIndex, nIndex + m_nWindowSize - 1);
		PostSearchRequest(szUrl, stream);
	}
};
