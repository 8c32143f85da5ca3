/*
 * Holds one meeting attendee as an address, a name and int codes for response, role and status,
 * plus dates; copy makes a field-by-field duplicate.
 */
package app.activesync.calendar;

import java.util.Date;

public class Attendee {
    public String address;
    public String displayName;
    public int responseType; // 0:none, 1:tentative, 2:accept, 3:decline, 4:not response
    public int role; // 0:none, 1:required, 2:optional, 3:resource
    public int status; // 0:none, 1:Organizer, 2:Tentative, 3:Accept, 4:Decline, 5:Not response
    public int sequence;
    public boolean selected;
    public Date lastModified;
    public Date responseDate;

    /**
     * Defaults give a required attendee whose response and status are both ordinal 0; address
     * stays null and displayName is empty.
     */
    public Attendee() {
        sequence = 0;
        displayName = "";
        responseType = ResponseType.RESPONSE_UNKNOWN.ordinal();
        role = AttendeeRole.REQUIRED.ordinal();
        selected = false;
        status = AttendeeStatus.NONE.ordinal();
    }

    /**
     * The Date fields are shared by reference with the copy, so changing one Date object changes
     * both attendees.
     */
    public Attendee copy() {
        Attendee data = new Attendee();
        data.sequence = sequence;
        data.address = address;
        data.displayName = displayName;
        data.responseType = responseType;
        data.role = role;
        data.selected = selected;
        data.responseDate = responseDate;
        data.status = status;
        data.lastModified = lastModified;
        return data;
    }
}
