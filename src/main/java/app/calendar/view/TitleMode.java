/*
 * Lists the title styles, from none to a fully detailed title.
 */
package app.calendar.view;

public enum TitleMode {
	TITLE_NONE,
	DEFAULT_TITLE,
	MONTHDAY_TITLE,
	FULLY_TITLE
};
