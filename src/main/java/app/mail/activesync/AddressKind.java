/*
 * Names four address roles: FROM, TO, CC and REPLYTO, in that order.
 */
package app.mail.activesync;

public enum AddressKind
{
	FROM,
	TO,
	CC,
	REPLYTO,
}
