/*
 * Flag states; Flag.status holds one as an ordinal, CLEAR by default.
 */
package app.mail.activesync;

public enum FlagStatus {
	CLEAR,
	COMPLETE,
	ACTIVE
}
