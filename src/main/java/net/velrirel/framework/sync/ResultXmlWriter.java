/*
 * Turns a sync record into an XML fragment string for two record kinds, Other and Preview, by
 * overriding hooks of XmlSyncCommands. Each method casts the record to Reply and appends child
 * elements in a fixed order. Optional text fields are skipped when empty and escaped with
 * TextUtils.htmlEncode, while numeric fields are written with %d.
 */
package net.velrirel.framework.sync;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import app.mail.activesync.Reply;
import app.mail.activesync.XmlSyncCommands;
import app.util.StringUtils;
import app.util.SyncRecord;

public class ResultXmlWriter extends XmlSyncCommands 
{
	/**
	 * Passes a null Handler up to the superclass.
	 */
	public ResultXmlWriter() {
		this(null);
	}
	
	public ResultXmlWriter(Handler handler) {
		super(handler);
	}
	
	@Override
	protected String WriteOther(SyncRecord item) 
	{
		String syncItem;

		// Reads item.m_key before the cast, so a null item or key throws NullPointerException
		// here.
		Log.d("........", String.format("OTHERS %s", (item).m_key.serverId));		

		// Throws ClassCastException for any SyncRecord that is not a Reply.
		Reply uc = (Reply) item;
		
		syncItem = "<Other>";
		
		// SerialID and Status appear only with a non-empty serverId, while Type is always written.
		// For example, serverId "" and type 3 give <Other><Type>3</Type>, followed by any optional
		// fields, then </Other>.
		if (false == StringUtils.isEmpty(uc.m_key.serverId)) {
			syncItem += "<SerialID>";
			syncItem += TextUtils.htmlEncode(uc.m_key.serverId);
			syncItem += "</SerialID>";
			
			syncItem += "<Status>";
			syncItem += String.format("%d", uc.m_key.status);
			syncItem += "</Status>";
		}

		// Add the type
		syncItem += "<Type>";
		syncItem += String.format("%d", uc.type);
		syncItem += "</Type>";

		// Url here is filled from serverId, so a non-empty serverId is written twice.
		if (!StringUtils.isEmpty(uc.m_key.serverId)) 
		{
			syncItem += "<Url>";
			syncItem += TextUtils.htmlEncode(uc.m_key.serverId);
			syncItem += "</Url>";
		}

		if (!StringUtils.isEmpty(uc.title)) 
		{
			syncItem += "<Title>";
			syncItem += TextUtils.htmlEncode(uc.title);
			syncItem += "</Title>";
		}

		if (!StringUtils.isEmpty(uc.description)) 
		{
			syncItem += "<Description>";
			syncItem += TextUtils.htmlEncode(uc.description);
			syncItem += "</Description>";
		}

		if (!StringUtils.isEmpty(uc.imageUrl)) 
		{
			syncItem += "<ImageUrl>";
			syncItem += TextUtils.htmlEncode(uc.imageUrl);
			syncItem += "</ImageUrl>";
		}
		
		syncItem += "</Other>";
		return syncItem;
	}

	@Override
	protected String WritePreview(SyncRecord item) 
	{
		String syncItem;

		Log.d("........", String.format("PREVIEW (%s)", (item).m_key.serverId));		

		Reply uc = (Reply) item;
		
		syncItem = "<Preview>";
		
		if (!StringUtils.isEmpty(uc.m_key.serverId)) 
		{
			syncItem += "<SerialID>";
			syncItem += TextUtils.htmlEncode(uc.m_key.serverId);
			syncItem += "</SerialID>";
		}

		// Unlike WriteOther, Status is written even when serverId is empty.
		syncItem += "<Status>";
		syncItem += String.format("%d", uc.m_key.status);
		syncItem += "</Status>";

		// Add the type
		syncItem += "<Type>";
		syncItem += String.format("%d", uc.type);
		syncItem += "</Type>";

		if (!StringUtils.isEmpty(uc.url)) 
		{
			syncItem += "<Url>";
			syncItem += TextUtils.htmlEncode(uc.url);
			syncItem += "</Url>";
		}

		if (!StringUtils.isEmpty(uc.finalUrl)) 
		{
			syncItem += "<FinalUrl>";
			syncItem += TextUtils.htmlEncode(uc.finalUrl);
			syncItem += "</FinalUrl>";
		}

		if (!StringUtils.isEmpty(uc.title)) 
		{
			syncItem += "<Title>";
			syncItem += TextUtils.htmlEncode(uc.title);
			syncItem += "</Title>";
		}

		if (!StringUtils.isEmpty(uc.canonicalUrl)) 
		{
			syncItem += "<CannonicalUrl>";
			syncItem += TextUtils.htmlEncode(uc.canonicalUrl);
			syncItem += "</CannonicalUrl>";
		}

		if (!StringUtils.isEmpty(uc.description)) 
		{
			syncItem += "<Description>";
			syncItem += TextUtils.htmlEncode(uc.description);
			syncItem += "</Description>";
		}

		if (!StringUtils.isEmpty(uc.imageUrl)) 
		{
			syncItem += "<ImageUrl>";
			syncItem += TextUtils.htmlEncode(uc.imageUrl);
			syncItem += "</ImageUrl>";
		}

		// Returns a bare fragment with no XML declaration or enclosing root.
		syncItem += "</Preview>";
		
		return syncItem;
	}

}
