/*
 * Three direction values, NONE, PREVIOUS and NEXT, in that ordinal order.
 */
package app.mail.activesync;

public enum Direction
{
	NONE,
	PREVIOUS,
	NEXT,
}
