/*
 * Eight attachment kinds, from NONE through DELETED, in fixed ordinal order.
 */
package app.mail.activesync;

public enum AttachmentType {

	NONE,
	NORMAL,
	RESERVED1,
	RESERVED2,
	RESERVED3,
	EMBEDED,
	ATTACHOLE,
	DELETED
}
