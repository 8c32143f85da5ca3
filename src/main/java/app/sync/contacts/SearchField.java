/*
 * Search field choices; buildSearchClause maps each to a request tag.
 */
package app.sync.contacts;

public enum SearchField {
	FREETEXT,
	DISPLAYNAME,
	PHONE,
	OFFICE,
	TITLE,
	COMPANY,
	ALIAS,
	FIRSTNAME,
	LASTNAME,
	HOMEPHONE,
	MOBILEPHONE,
	EMAILADDRESS,
	HASHTAG,
	TOPLIST,
	NEWEST
}
