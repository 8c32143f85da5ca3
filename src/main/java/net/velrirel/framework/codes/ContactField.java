/*
 * Declares a fixed set of field identifiers for contact details, meeting and service attributes,
 * proposals, content and records; it carries no values or behavior.
 */
package net.velrirel.framework.codes;

public enum ContactField {

	NONE, FULLNAME, PHONE, EMAIL, ADDRESS,
	
	MEETING, ATTENDEE, ATTENDEESTATUS, BUSY, RECURRENCE, SENSITIVITY, ALARM, RESPONSE, MESSENGER,
	INVITE, DATETIME, LANGUAGE, SERVICETYPE,

	SERVICEMODE, SERVICEOPTION, DURATION,

    // proposal
    PROPOSAL_DURATION, PROPOSAL_SECURITY,

    CONTENT_STATUS, CONTENT_CATEGORY,

    // record
    RECORD_TIMEOUT
}
