/*
 * Login kinds; AUTO_LOGIN_DEFAULT checks the stored password, other kinds the extra one.
 */
package net.velrirel.common.controls;

public enum AutoLoginType
{
	AUTO_LOGIN_DEFAULT,
	AUTO_LOGIN_GOOGLE,
	AUTO_LOGIN_FACEBOOK,
	AUTO_LOGIN_TWITTER,
	AUTO_LOGIN_USER_DEFINED
}
