/*
 * Three levels; Message2.importance stores one as an ordinal, NORMAL by default.
 */
package app.mail.activesync;

public enum Importance {
	LOW,
	NORMAL,
	HIGH;
}
