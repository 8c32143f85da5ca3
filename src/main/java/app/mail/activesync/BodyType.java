/*
 * Body formats; Body.type stores one of these as its ordinal.
 */
package app.mail.activesync;

public enum BodyType
{
	NONE,
	PLAIN,
	HTML,
	RTF,
	MIME,
	MIME_CONTACT,
	MIME_CALENDAR,
	MIME_TASK,
	MIME_POLL,
	MIME_PROPOSAL,
	MIME_LOCATION,
	MIME_PRESENTATION;
}
