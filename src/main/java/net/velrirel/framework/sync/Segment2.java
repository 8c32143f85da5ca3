/*
 * Mutable holder of a nick, name, role, exit flag, serial id, unread count and revision date.
 * Clone copies every field, but the copy shares the same dtRevision Date object.
 */
package net.velrirel.framework.sync;

import java.util.Date;

public class Segment2 {
	public String szNick = null;
	public String szName = null;
	public int nRole = 0;
	public boolean bExit = false;
	public long nSerialID = 0;
	public int unread = 0;
	public Date dtRevision;

	public Segment2 Clone() {
		Segment2 Segment = new Segment2();
		Segment.szNick = this.szNick;
		Segment.szName = this.szName;
		Segment.nRole = this.nRole;
		Segment.bExit = this.bExit;
		Segment.nSerialID = this.nSerialID;
		Segment.unread = this.unread;
		Segment.dtRevision = this.dtRevision;

		return Segment;
	}
};
