/*
 * Enumerates request kinds; sendPing marks its posts as RESPONSE_RECORDS.
 */
package app.util;

public enum RequestType
{
	NONE,
	RESPONSE_RECORDS,
	RESPONSE_STATUS,
	FETCH_RECORDS,

}
