package net.velrirel.framework.sync;

/**
 * Recipient kind of a MailMessage (nRecipientType); a new message has none.
 */
public class ParticipantType {
	public static final int NONE = 0;
}
