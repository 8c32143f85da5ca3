/*
 * Turns the string extras of an Android push Bundle into a MailMessage and checks the app's
 * running services and tasks. parseGcmMessage fills the sender, group, payload, id and count
 * fields. parseMessageRecord reads the same fields and adds the server id, recipient class, one
 * attachment reference, message type, creation date and count. Missing or empty keys leave a field
 * at its MailMessage default, except the organisation id and the reserved field, which fall back
 * to 0. A non-numeric value throws NumberFormatException out of either parser, except the GCM
 * "msg" count, which is only logged.
 */
package net.velrirel.main;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.util.DateUtil;
import app.util.ItemType;
import app.util.StringUtils;
import app.mail.activesync.Attachment;

import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.sync.ItemBridge;

public class PushHelper {

	public MailMessage parseGcmMessage(ActivityManager.RunningTaskInfo task, Bundle pm) {

		MailMessage mailMessage = new MailMessage();

		String value = pm.getString("type");
		if (!StringUtils.isEmpty(value)) {
			// Left at its MailMessage default when "type" is absent or empty.
			mailMessage.NotifyType = Integer.parseInt(value);
		}

		value = pm.getString("orgid");
		if (!StringUtils.isEmpty(value)) {
			// For example, "orgid" = "7" gives 7, and a missing key gives 0.
			mailMessage.nOrganizeID = Integer.parseInt(value);
		} else {
			mailMessage.nOrganizeID = 0;
		}

		mailMessage.szGroupID = pm.getString("groupid");

		String groupName = pm.getString("name");
		String groupNick = pm.getString("nick");
		String groupPayLoad = pm.getString("payload");
		String msgID = pm.getString("uid");

		mailMessage.From.szName = groupName;
		mailMessage.From.szNick = groupNick;
		mailMessage.szMessage = groupPayLoad;
		mailMessage.szMessageID = msgID;

		String logString = String.format("PUSH NAME: %s NICK: %s -> %d",
				mailMessage.From.szName, mailMessage.From.szNick,
				mailMessage.nOrganizeID);
		Log.d("*****************", logString);

		String countString = pm.getString("msg");
		if (!StringUtils.isEmpty(countString)) {
		    // A bad count is caught and logged, so nCount keeps its default and parsing still
		    // returns the message.
		    try {
		        mailMessage.nCount = Integer.parseInt(countString);
		    }
		    catch (NumberFormatException ex) {
		        Log.v("GCM Number", String.format("GCM Number : %s", ex.getMessage()));
		        
		    }
			
		}

		return mailMessage;
	}

	public MailMessage parseMessageRecord(ActivityManager.RunningTaskInfo task, Bundle pm) {

		MailMessage mailMessage = new MailMessage();

		String value = pm.getString("type");
		if (!StringUtils.isEmpty(value)) {
			mailMessage.NotifyType = Integer.parseInt(value);
		}

		String tmp = pm.getString("collapse_key");
		tmp = pm.getString("serverid");
		// The raw server id is stored even when it is null or empty, and the numeric serial is set
		// only when it is present.
		mailMessage.m_key.serverId = tmp;

		if (!StringUtils.isEmpty(tmp)) {
			mailMessage.nSerialID = Long.parseLong(tmp);
		}

		tmp = pm.getString("class");
		if (!StringUtils.isEmpty(tmp)) {
			// The same "class" value is read again below into nReserved, so both fields end up
			// equal when it is present.
			mailMessage.nRecipientType = Integer.parseInt(tmp);
		}

		value = pm.getString("orgid");
		if (!StringUtils.isEmpty(value)) {
			mailMessage.nOrganizeID = Integer.parseInt(value);
		} else {
			mailMessage.nOrganizeID = 0;
		}

		tmp = pm.getString("groupid");
		mailMessage.szGroupID = tmp;

		String groupName = pm.getString("name");
		String groupNick = pm.getString("nick");
		String groupPayLoad = pm.getString("payload");
		String msgID = pm.getString("uid");

		mailMessage.From.szName = groupName;
		mailMessage.From.szNick = groupNick;
		mailMessage.szMessage = groupPayLoad;
		mailMessage.szMessageID = msgID;

		value = pm.getString("class");
		if (!StringUtils.isEmpty(value)) {
			mailMessage.nReserved = Integer.parseInt(value);
		} else {
			mailMessage.nReserved = 0;
		}

		int messageType = 0;
		value = pm.getString("attachment");
		// At most one attachment is added, and only its file reference is filled in.
		if (!StringUtils.isEmpty(value)) {
			Attachment attachment = new Attachment();
			attachment.fileReference = value;
			mailMessage.Attachments.add(attachment);

			String typeString = pm.getString("messagetype");
			if (!StringUtils.isEmpty(typeString)) {
				messageType = Integer.parseInt(typeString);
			}

			mailMessage.nMessageType = messageType;
			// An explicit nonzero "messagetype" wins. Otherwise, when NotifyType lies in the
			// ordinal range from NOTIFY_TYPE to MESSAGE_TYPE, ItemBridge derives the type from the
			// notify type and the attachment reference.
			if (messageType == 0) {
				if (mailMessage.NotifyType >= ItemType.NOTIFY_TYPE.ordinal()
						&& mailMessage.NotifyType <= ItemType.MESSAGE_TYPE
								.ordinal()) {
					mailMessage.nMessageType = ItemBridge.GetMessageType(
							mailMessage.NotifyType, value);
				}
			}
		}

		// Here value still holds the attachment reference, or null when there was none.
		String logString = String.format(
				"PUSH :PushMessageRecord (%s) -> %d -> %d -> %d", value,
				mailMessage.NotifyType, mailMessage.nMessageType,
				mailMessage.nOrganizeID);
		Log.d(".............", logString);

		String countString;
		countString = pm.getString("date");

		if (!StringUtils.isEmpty(countString)) {

			// The date text must match the compact UTC pattern, a date and a time separated by 'T'
			// and ending in 'Z'.
			mailMessage.dtCreate = DateUtil.parseDate(countString, "yyyyMMdd'T'HHmmss'Z'");
			logString = String.format(
					"PUSH :PushMessageRecord DATE (%s)(%s)", countString,
					mailMessage.dtCreate);
			Log.d(".............", logString);
		}

		countString = pm.getString("count");
		if (!StringUtils.isEmpty(countString)) {
			// Unlike the GCM count, a non-numeric "count" is not caught here.
			mailMessage.nCount = Integer.parseInt(countString);
		}

		logString = String.format("PUSH :PushMessageRecord %s -> %d -> %d",
				countString, mailMessage.NotifyType, mailMessage.nOrganizeID);
		Log.d(".............", logString);

		return mailMessage;
	}

	public boolean isServiceRunning(Context ctx) {
		Log.d("............", String.format("getSystemService : %d", 0));

		ActivityManager manager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 30 running services are inspected. The method returns true on the first one
		// whose class name equals the application's package name.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(30)) {
			if (service.service.getClassName().equals(
					ctx.getApplicationContext().getPackageName())) {

				return true;
			}
		}

		return false;
	}

	public ActivityManager.RunningTaskInfo findRunningTask(Context ctx,
			String taskname) {

		// A null context or name returns null at once, before the ActivityManager is queried.
		if (ctx == null || taskname == null) {
			return null;
		}

		ActivityManager manager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Only one task, the most recent, is asked for, so a match happens only when that task's
		// base activity has the given short class name.
		for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(1)) {
			String logstr = String.format("PUSH INFO: %s -> %s",
					task.baseActivity.getShortClassName(),
					task.topActivity.toString());

			Log.d("################", logstr);

			if (task.baseActivity.getShortClassName().equals(taskname)) {

				logstr = String.format("PUSH INFO TASK : %s",
						task.topActivity.toString());
				Log.d("################", logstr);

				return task;
			}
		}

		return null;
	}
}
