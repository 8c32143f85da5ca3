/*
 * Sends a push-device setting to the server and reads the reply. postPushDevice turns
 * PushDeviceData into a PushDevice/Set XML fragment, wraps it in a Settings document and posts it
 * through the inherited RequestRecord as an update. When ResponseRecordStatus receives the parsed
 * Settings root, it stores the top-level status in m_nStatus and passes the last child to
 * handlePushDeviceResponse. On success, that handler reads PushDevice/Set/Status and forwards it
 * as a SyncRecord through TransactionRecord. Both ResponseRecordStatus and SettingType are
 * overridden, so the parent's per-setting dispatch does not run for these replies.
 */
package activesync.settings;

import android.os.Handler;

import app.util.SyncRecord;
import app.util.SyncAction;
import app.util.StringUtils;

import org.w3c.dom.Element;

public class PushDeviceSettings extends RestConnection {
	
	// create 
	public PushDeviceSettings(Handler restHander_) {
		super(restHander_);
	}
	
	private String buildPushDeviceXml(PushDeviceData pushData) {  
        StringBuilder buf = new StringBuilder(1024);
        buf.append("<PushDevice>")
           .append("<Set>")
           .append("<DeviceId>")
           .append(EscapeXml(pushData.deviceId))  
           .append("</DeviceId>")
           .append("<SetType>")
           .append(String.format("%d", pushData.setType))  
           .append("</SetType>")
           .append("<SetPushNotification>")
           .append(pushData.pushNotification ? "1" : "0")  
           .append("</SetPushNotification>");
        // CurrentMessageId is optional: the element is left out entirely whenever
        // StringUtils.isEmpty reports the id as empty.
        if (!StringUtils.isEmpty(pushData.currentMessageId)) {
        	buf.append("<CurrentMessageId>")
               .append(EscapeXml(pushData.currentMessageId))
               .append("</CurrentMessageId>");
        }
        buf.append("</Set>")
           .append("</PushDevice>");
        return buf.toString();  
    }
	
	/**
	 * Returns true only when the top-level status is SUCCESS, a handler exists and
	 * PushDevice/Set/Status is found. Only in that case is a record forwarded, carrying the Set
	 * status rather than the top-level one.
	 */
	private boolean handlePushDeviceResponse(Element element, int statusCode) {
		boolean resp = false;
		
		if (statusCode == ResponseStatus.SUCCESS.ordinal()) {
		    if(restHander != null) {
				SyncRecord record = new SyncRecord();
			    record.nSyncType = SyncAction.SYNC_UPDATE;
				record.m_key.status = statusCode;
				
				// PushDevice/Set/Status
				if (GetNodeCompare(element, "PushDevice", false)) {
					// Set is taken as the last child of PushDevice, whereas the parent's handlers
					// take the first child of their element.
					Element setElement = (Element) element.getLastChild();
					if (GetNodeCompare(setElement, "Set", false)) {
						Element statusElement = GetElement(setElement, "Status");
						if (statusElement != null) {
							record.m_key.status = GetElementInteger(statusElement, 0);
							TransactionRecord(record, record.nSyncType);
							resp = true;
						}
					}
				}
			}
		}
	    return resp;
	}
	
	@Override
	protected void ResponseRecordStatus(Element element) {		
		if (element == null)
			return;					
		if(!element.getNodeName().equals("Settings"))
			return;
		
		Element elementStatus = GetElement(element, "Status");
		// Unlike the parent, a missing top-level Status counts as SUCCESS, so a reply carrying
		// only PushDevice/Set/Status is still processed.
		m_nStatus = elementStatus != null ? GetElementInteger(elementStatus, 0) : ResponseStatus.SUCCESS.ordinal();	
		
		handlePushDeviceResponse((Element) element.getLastChild(), m_nStatus);
	}
	
	@Override
	protected SettingType SettingType(Element node) {
        // Always NONE, so nothing that keys on the setting type recognises push-device replies as
        // any known setting.
        return SettingType.NONE;       
	}

	public void postPushDevice(PushDeviceData pushData) {
		// Posts to the Settings endpoint as SYNC_UPDATE, the same sync type the response handler
		// stamps on its record.
		RequestRecord(GetConnectUrl("Settings"), "POST", SettingStream(buildPushDeviceXml(pushData)), SyncAction.SYNC_UPDATE);
		
	}
}
