/*
 * Kinds of setting RestConnection recognises from response element names; NONE means unrecognised.
 */
package activesync.settings;

public enum SettingType {
	NONE,   
	OOF,
	DEVICE_PASSWORD,
	DEVICE_INFORMATION,
	USER_INFORMATION,
	USER_PASSWORD,
	MEMBER_ASSIGN,
	FORGOT_PASSWORD,
	AUTHENTICATION
}
